/*
 * Decides which formula constructs are allowed when a formula is parsed under this profile: each
 * allowes method answers yes or no for one kind of construct, and getTypeName gives the profile's
 * display label. Function codes are checked against a static list that is filled once, when the
 * class is initialized, and never changed afterwards. Field references and variables are each
 * accepted for exactly one part value. Loops, UDF calls and user function calls are refused
 * whatever the input. No method takes arguments beyond a plain int and none touches the others, so
 * the answers do not depend on the order in which the methods are called.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

public class PromptFieldProfile extends ParserProfileBase {

    /**
     * Holds every function code this profile accepts: 209 entries. It is shared by all instances,
     * written only by the static block below, and read only by allowesFunction. Only membership
     * matters, not position, so the order of the add calls has no effect on any result. Because
     * this is an ArrayList, each lookup is a linear scan, so a rejected code is compared against
     * all 209 entries before false comes back.
     */
    private static final List<Integer> ALLOWED_FUNCTIONS = new ArrayList<>();
    static {
        // Codes are added in runs with gaps between them. Any code left out is rejected: for
        // example 1010, 1015 through 1019, and 1045 through 1049. To allow one more function under
        // this profile, add its code to this block; to forbid one, remove its line.
        ALLOWED_FUNCTIONS.add(new Integer(1000));
        ALLOWED_FUNCTIONS.add(new Integer(1001));
        ALLOWED_FUNCTIONS.add(new Integer(1002));
        ALLOWED_FUNCTIONS.add(new Integer(1003));
        ALLOWED_FUNCTIONS.add(new Integer(1004));
        ALLOWED_FUNCTIONS.add(new Integer(1005));
        ALLOWED_FUNCTIONS.add(new Integer(1006));
        ALLOWED_FUNCTIONS.add(new Integer(1007));
        ALLOWED_FUNCTIONS.add(new Integer(1008));
        ALLOWED_FUNCTIONS.add(new Integer(1009));
        ALLOWED_FUNCTIONS.add(new Integer(1011));
        ALLOWED_FUNCTIONS.add(new Integer(1012));
        ALLOWED_FUNCTIONS.add(new Integer(1013));
        ALLOWED_FUNCTIONS.add(new Integer(1014));
        ALLOWED_FUNCTIONS.add(new Integer(1020));
        ALLOWED_FUNCTIONS.add(new Integer(1021));
        ALLOWED_FUNCTIONS.add(new Integer(1022));
        ALLOWED_FUNCTIONS.add(new Integer(1023));
        ALLOWED_FUNCTIONS.add(new Integer(1024));
        ALLOWED_FUNCTIONS.add(new Integer(1025));
        ALLOWED_FUNCTIONS.add(new Integer(1026));
        ALLOWED_FUNCTIONS.add(new Integer(1027));
        ALLOWED_FUNCTIONS.add(new Integer(1028));
        ALLOWED_FUNCTIONS.add(new Integer(1029));
        ALLOWED_FUNCTIONS.add(new Integer(1030));
        ALLOWED_FUNCTIONS.add(new Integer(1031));
        ALLOWED_FUNCTIONS.add(new Integer(1032));
        ALLOWED_FUNCTIONS.add(new Integer(1033));
        ALLOWED_FUNCTIONS.add(new Integer(1034));
        ALLOWED_FUNCTIONS.add(new Integer(1035));
        ALLOWED_FUNCTIONS.add(new Integer(1036));
        ALLOWED_FUNCTIONS.add(new Integer(1037));
        ALLOWED_FUNCTIONS.add(new Integer(1038));
        ALLOWED_FUNCTIONS.add(new Integer(1039));
        ALLOWED_FUNCTIONS.add(new Integer(1040));
        ALLOWED_FUNCTIONS.add(new Integer(1041));
        ALLOWED_FUNCTIONS.add(new Integer(1042));
        ALLOWED_FUNCTIONS.add(new Integer(1043));
        ALLOWED_FUNCTIONS.add(new Integer(1044));
        ALLOWED_FUNCTIONS.add(new Integer(1050));
        ALLOWED_FUNCTIONS.add(new Integer(1051));
        ALLOWED_FUNCTIONS.add(new Integer(1052));
        ALLOWED_FUNCTIONS.add(new Integer(1053));
        ALLOWED_FUNCTIONS.add(new Integer(1054));
        ALLOWED_FUNCTIONS.add(new Integer(1055));
        ALLOWED_FUNCTIONS.add(new Integer(1056));
        ALLOWED_FUNCTIONS.add(new Integer(1057));
        ALLOWED_FUNCTIONS.add(new Integer(1058));
        ALLOWED_FUNCTIONS.add(new Integer(1059));
        ALLOWED_FUNCTIONS.add(new Integer(1060));
        ALLOWED_FUNCTIONS.add(new Integer(1061));
        ALLOWED_FUNCTIONS.add(new Integer(1062));
        ALLOWED_FUNCTIONS.add(new Integer(1070));
        ALLOWED_FUNCTIONS.add(new Integer(1071));
        ALLOWED_FUNCTIONS.add(new Integer(1072));
        ALLOWED_FUNCTIONS.add(new Integer(1073));
        ALLOWED_FUNCTIONS.add(new Integer(1074));
        ALLOWED_FUNCTIONS.add(new Integer(1075));
        ALLOWED_FUNCTIONS.add(new Integer(1076));
        ALLOWED_FUNCTIONS.add(new Integer(1077));
        ALLOWED_FUNCTIONS.add(new Integer(1078));
        ALLOWED_FUNCTIONS.add(new Integer(1079));
        // 1530 sits between 1079 and 1080, out of ascending order. Since contains ignores
        // position, moving this line anywhere else in the block changes no result.
        ALLOWED_FUNCTIONS.add(new Integer(1530));
        ALLOWED_FUNCTIONS.add(new Integer(1080));
        ALLOWED_FUNCTIONS.add(new Integer(1081));
        ALLOWED_FUNCTIONS.add(new Integer(1082));
        ALLOWED_FUNCTIONS.add(new Integer(1083));
        ALLOWED_FUNCTIONS.add(new Integer(1084));
        ALLOWED_FUNCTIONS.add(new Integer(1085));
        ALLOWED_FUNCTIONS.add(new Integer(1086));
        ALLOWED_FUNCTIONS.add(new Integer(1087));
        ALLOWED_FUNCTIONS.add(new Integer(1088));
        ALLOWED_FUNCTIONS.add(new Integer(1089));
        ALLOWED_FUNCTIONS.add(new Integer(1090));
        ALLOWED_FUNCTIONS.add(new Integer(1091));
        ALLOWED_FUNCTIONS.add(new Integer(1092));
        ALLOWED_FUNCTIONS.add(new Integer(1093));
        ALLOWED_FUNCTIONS.add(new Integer(1094));
        ALLOWED_FUNCTIONS.add(new Integer(1095));
        ALLOWED_FUNCTIONS.add(new Integer(1096));
        ALLOWED_FUNCTIONS.add(new Integer(1097));
        ALLOWED_FUNCTIONS.add(new Integer(1098));
        ALLOWED_FUNCTIONS.add(new Integer(1100));
        ALLOWED_FUNCTIONS.add(new Integer(1101));
        ALLOWED_FUNCTIONS.add(new Integer(1102));
        ALLOWED_FUNCTIONS.add(new Integer(1103));
        ALLOWED_FUNCTIONS.add(new Integer(1104));
        ALLOWED_FUNCTIONS.add(new Integer(1105));
        ALLOWED_FUNCTIONS.add(new Integer(1106));
        ALLOWED_FUNCTIONS.add(new Integer(1107));
        ALLOWED_FUNCTIONS.add(new Integer(1108));
        ALLOWED_FUNCTIONS.add(new Integer(1109));
        ALLOWED_FUNCTIONS.add(new Integer(1110));
        ALLOWED_FUNCTIONS.add(new Integer(1111));
        ALLOWED_FUNCTIONS.add(new Integer(1112));
        ALLOWED_FUNCTIONS.add(new Integer(1113));
        ALLOWED_FUNCTIONS.add(new Integer(1114));
        ALLOWED_FUNCTIONS.add(new Integer(1115));
        ALLOWED_FUNCTIONS.add(new Integer(1116));
        ALLOWED_FUNCTIONS.add(new Integer(1117));
        ALLOWED_FUNCTIONS.add(new Integer(1118));
        ALLOWED_FUNCTIONS.add(new Integer(1119));
        ALLOWED_FUNCTIONS.add(new Integer(1120));
        ALLOWED_FUNCTIONS.add(new Integer(1121));
        ALLOWED_FUNCTIONS.add(new Integer(1122));
        ALLOWED_FUNCTIONS.add(new Integer(1123));
        ALLOWED_FUNCTIONS.add(new Integer(1124));
        ALLOWED_FUNCTIONS.add(new Integer(1125));
        ALLOWED_FUNCTIONS.add(new Integer(1126));
        ALLOWED_FUNCTIONS.add(new Integer(1140));
        ALLOWED_FUNCTIONS.add(new Integer(1141));
        ALLOWED_FUNCTIONS.add(new Integer(1142));
        ALLOWED_FUNCTIONS.add(new Integer(1143));
        ALLOWED_FUNCTIONS.add(new Integer(1144));
        ALLOWED_FUNCTIONS.add(new Integer(1145));
        ALLOWED_FUNCTIONS.add(new Integer(1146));
        ALLOWED_FUNCTIONS.add(new Integer(1147));
        ALLOWED_FUNCTIONS.add(new Integer(1148));
        ALLOWED_FUNCTIONS.add(new Integer(1149));
        ALLOWED_FUNCTIONS.add(new Integer(1150));
        ALLOWED_FUNCTIONS.add(new Integer(1151));
        ALLOWED_FUNCTIONS.add(new Integer(1152));
        ALLOWED_FUNCTIONS.add(new Integer(1153));
        ALLOWED_FUNCTIONS.add(new Integer(1154));
        ALLOWED_FUNCTIONS.add(new Integer(1155));
        ALLOWED_FUNCTIONS.add(new Integer(1156));
        ALLOWED_FUNCTIONS.add(new Integer(1157));
        ALLOWED_FUNCTIONS.add(new Integer(1158));
        ALLOWED_FUNCTIONS.add(new Integer(1159));
        ALLOWED_FUNCTIONS.add(new Integer(1160));
        ALLOWED_FUNCTIONS.add(new Integer(1161));
        ALLOWED_FUNCTIONS.add(new Integer(1162));
        ALLOWED_FUNCTIONS.add(new Integer(1163));
        ALLOWED_FUNCTIONS.add(new Integer(1164));
        ALLOWED_FUNCTIONS.add(new Integer(1165));
        ALLOWED_FUNCTIONS.add(new Integer(1166));
        // From here on the runs are sparse, with many single codes. For example 1171, 1183, 1190
        // and 1192 are accepted, while 1170, 1172 and 1191 are not.
        ALLOWED_FUNCTIONS.add(new Integer(1171));
        ALLOWED_FUNCTIONS.add(new Integer(1183));
        ALLOWED_FUNCTIONS.add(new Integer(1190));
        ALLOWED_FUNCTIONS.add(new Integer(1192));
        ALLOWED_FUNCTIONS.add(new Integer(1200));
        ALLOWED_FUNCTIONS.add(new Integer(1201));
        ALLOWED_FUNCTIONS.add(new Integer(1202));
        ALLOWED_FUNCTIONS.add(new Integer(1260));
        ALLOWED_FUNCTIONS.add(new Integer(1261));
        ALLOWED_FUNCTIONS.add(new Integer(1262));
        ALLOWED_FUNCTIONS.add(new Integer(1263));
        ALLOWED_FUNCTIONS.add(new Integer(1264));
        ALLOWED_FUNCTIONS.add(new Integer(1265));
        ALLOWED_FUNCTIONS.add(new Integer(1266));
        ALLOWED_FUNCTIONS.add(new Integer(1267));
        ALLOWED_FUNCTIONS.add(new Integer(1268));
        ALLOWED_FUNCTIONS.add(new Integer(1272));
        ALLOWED_FUNCTIONS.add(new Integer(1273));
        ALLOWED_FUNCTIONS.add(new Integer(1275));
        ALLOWED_FUNCTIONS.add(new Integer(1276));
        ALLOWED_FUNCTIONS.add(new Integer(1277));
        ALLOWED_FUNCTIONS.add(new Integer(1278));
        ALLOWED_FUNCTIONS.add(new Integer(1279));
        ALLOWED_FUNCTIONS.add(new Integer(1280));
        ALLOWED_FUNCTIONS.add(new Integer(1281));
        ALLOWED_FUNCTIONS.add(new Integer(1282));
        ALLOWED_FUNCTIONS.add(new Integer(1283));
        ALLOWED_FUNCTIONS.add(new Integer(1284));
        ALLOWED_FUNCTIONS.add(new Integer(1285));
        ALLOWED_FUNCTIONS.add(new Integer(1286));
        ALLOWED_FUNCTIONS.add(new Integer(1287));
        ALLOWED_FUNCTIONS.add(new Integer(1288));
        ALLOWED_FUNCTIONS.add(new Integer(1289));
        ALLOWED_FUNCTIONS.add(new Integer(1290));
        ALLOWED_FUNCTIONS.add(new Integer(1291));
        ALLOWED_FUNCTIONS.add(new Integer(1292));
        ALLOWED_FUNCTIONS.add(new Integer(1293));
        ALLOWED_FUNCTIONS.add(new Integer(1294));
        ALLOWED_FUNCTIONS.add(new Integer(1295));
        ALLOWED_FUNCTIONS.add(new Integer(1296));
        ALLOWED_FUNCTIONS.add(new Integer(1297));
        ALLOWED_FUNCTIONS.add(new Integer(1298));
        ALLOWED_FUNCTIONS.add(new Integer(1299));
        ALLOWED_FUNCTIONS.add(new Integer(1300));
        ALLOWED_FUNCTIONS.add(new Integer(1301));
        ALLOWED_FUNCTIONS.add(new Integer(1302));
        ALLOWED_FUNCTIONS.add(new Integer(1303));
        ALLOWED_FUNCTIONS.add(new Integer(1304));
        ALLOWED_FUNCTIONS.add(new Integer(1315));
        ALLOWED_FUNCTIONS.add(new Integer(1316));
        ALLOWED_FUNCTIONS.add(new Integer(1317));
        ALLOWED_FUNCTIONS.add(new Integer(1330));
        ALLOWED_FUNCTIONS.add(new Integer(1331));
        ALLOWED_FUNCTIONS.add(new Integer(1333));
        ALLOWED_FUNCTIONS.add(new Integer(1334));
        ALLOWED_FUNCTIONS.add(new Integer(1335));
        ALLOWED_FUNCTIONS.add(new Integer(1337));
        ALLOWED_FUNCTIONS.add(new Integer(1338));
        ALLOWED_FUNCTIONS.add(new Integer(1339));
        ALLOWED_FUNCTIONS.add(new Integer(1340));
        ALLOWED_FUNCTIONS.add(new Integer(1350));
        ALLOWED_FUNCTIONS.add(new Integer(1351));
        ALLOWED_FUNCTIONS.add(new Integer(1352));
        ALLOWED_FUNCTIONS.add(new Integer(1353));
        ALLOWED_FUNCTIONS.add(new Integer(1360));
        ALLOWED_FUNCTIONS.add(new Integer(1361));
        ALLOWED_FUNCTIONS.add(new Integer(1362));
        ALLOWED_FUNCTIONS.add(new Integer(1363));
        ALLOWED_FUNCTIONS.add(new Integer(1364));
        ALLOWED_FUNCTIONS.add(new Integer(1370));
        // The last three codes stand alone, far above the runs before them. A lookup for 1509,
        // 1515 or 1521 succeeds only because of these lines.
        ALLOWED_FUNCTIONS.add(new Integer(1509));
        ALLOWED_FUNCTIONS.add(new Integer(1515));
        ALLOWED_FUNCTIONS.add(new Integer(1521));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesFieldRef( int part ) {
        // Exactly one part value passes. allowesFieldRef(16) returns true, while
        // allowesFieldRef(15), allowesFieldRef(0) and any negative value return false. To widen
        // this rule, add the extra values to this comparison.
        if (part == 16)
            return true;
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesFunction( int function ) {
        // The int is boxed and List.contains compares elements with equals, so a match depends on
        // the numeric value and not on object identity. For example, allowesFunction(1530) finds
        // the entry added out of order and returns true, while allowesFunction(1010) falls into a
        // gap and returns false.
        return ALLOWED_FUNCTIONS.contains( new Integer( function ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesLoop() {
        // Loops are refused whatever the formula contains. The method has no input, so this answer
        // can only change by editing this line.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesUDFcall() {
        // UDF calls are always refused here. This answer is separate from allowesUserFunctionCall
        // below, which also returns false; changing one of them does not change the other.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesVariable( int part ) {
        // Only part 0 is accepted for variables. allowesVariable(0) returns true, and any other
        // value, including 16 (the one value allowed for field references), returns false.
        if (part == 0)
            return true;
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // The label is looked up through Msg under the key "FormulaPrompt". The text returned
        // therefore comes from Msg's message resources and not from this class, so changing the
        // wording means changing those resources, not this line.
        return Msg.getMsg( "FormulaPrompt" );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesUserFunctionCall() {
        // User function calls are refused for every formula in this profile. This is a separate
        // answer from allowesUDFcall above, so both methods must be edited to allow either kind of
        // call.
        return false;
    }

}
