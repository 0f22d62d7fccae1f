/*
 * Decides what a formula checked under the user-function profile may contain, by answering the
 * yes/no questions that the parser profile base class declares. Function ids are checked against a
 * fixed whitelist of integers, which a static initializer builds once when the class loads; no
 * shown code changes it afterwards, and all instances share it. Field references are refused for
 * every field type, variables are accepted only for type 0, and loops, UDF calls and user function
 * calls are always allowed. When a feature is refused, the error code depends only on whether that
 * feature is Loop.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link IParserProfile} for user functions
 */
public class UserFunctionProfile extends ParserProfileBase {

    /**
     * Whitelist of function ids consulted by allowesFunction, holding 235 entries. It is a List
     * rather than a set, so each lookup scans the entries one by one. Because it is private and
     * filled only by the static block below, its contents stay fixed once class initialization
     * finishes, and sharing it across instances needs no copying.
     */
    private static final List<Integer> ALLOWED_FUNCTIONS = new ArrayList<>();

    static {
        // Ids are added in a single pass during class initialization. The lookup uses contains,
        // which ignores position, so the order of these calls has no effect, including the one id
        // that breaks the ascending run. To allow another function, add one more line here. Gaps
        // between listed ids are refused; for example, 1009 is followed directly by 1011, so 1010
        // is rejected.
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
        ALLOWED_FUNCTIONS.add(new Integer(1222));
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
        ALLOWED_FUNCTIONS.add(new Integer(1171));
        ALLOWED_FUNCTIONS.add(new Integer(1183));
        ALLOWED_FUNCTIONS.add(new Integer(1190));
        ALLOWED_FUNCTIONS.add(new Integer(1192));
        ALLOWED_FUNCTIONS.add(new Integer(1200));
        ALLOWED_FUNCTIONS.add(new Integer(1201));
        ALLOWED_FUNCTIONS.add(new Integer(1202));
        ALLOWED_FUNCTIONS.add(new Integer(1240));
        ALLOWED_FUNCTIONS.add(new Integer(1241));
        ALLOWED_FUNCTIONS.add(new Integer(1242));
        ALLOWED_FUNCTIONS.add(new Integer(1243));
        ALLOWED_FUNCTIONS.add(new Integer(1244));
        ALLOWED_FUNCTIONS.add(new Integer(1245));
        ALLOWED_FUNCTIONS.add(new Integer(1246));
        ALLOWED_FUNCTIONS.add(new Integer(1247));
        ALLOWED_FUNCTIONS.add(new Integer(1248));
        ALLOWED_FUNCTIONS.add(new Integer(1249));
        ALLOWED_FUNCTIONS.add(new Integer(1250));
        ALLOWED_FUNCTIONS.add(new Integer(1251));
        ALLOWED_FUNCTIONS.add(new Integer(1253));
        ALLOWED_FUNCTIONS.add(new Integer(1260));
        ALLOWED_FUNCTIONS.add(new Integer(1261));
        ALLOWED_FUNCTIONS.add(new Integer(1262));
        ALLOWED_FUNCTIONS.add(new Integer(1263));
        ALLOWED_FUNCTIONS.add(new Integer(1264));
        ALLOWED_FUNCTIONS.add(new Integer(1265));
        ALLOWED_FUNCTIONS.add(new Integer(1266));
        ALLOWED_FUNCTIONS.add(new Integer(1267));
        ALLOWED_FUNCTIONS.add(new Integer(1268));
        ALLOWED_FUNCTIONS.add(new Integer(1269));
        ALLOWED_FUNCTIONS.add(new Integer(1270));
        ALLOWED_FUNCTIONS.add(new Integer(1271));
        ALLOWED_FUNCTIONS.add(new Integer(1272));
        ALLOWED_FUNCTIONS.add(new Integer(1273));
        ALLOWED_FUNCTIONS.add(new Integer(1274));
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
        ALLOWED_FUNCTIONS.add(new Integer(1336));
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
        ALLOWED_FUNCTIONS.add(new Integer(1500));
        ALLOWED_FUNCTIONS.add(new Integer(1503));
        ALLOWED_FUNCTIONS.add(new Integer(1504));
        ALLOWED_FUNCTIONS.add(new Integer(1508));
        ALLOWED_FUNCTIONS.add(new Integer(1509));
        ALLOWED_FUNCTIONS.add(new Integer(1510));
        ALLOWED_FUNCTIONS.add(new Integer(1511));
        ALLOWED_FUNCTIONS.add(new Integer(1512));
        ALLOWED_FUNCTIONS.add(new Integer(1513));
        ALLOWED_FUNCTIONS.add(new Integer(1515));
        // Last entry and the largest id. The smallest is 1000, so any id below 1000 or above 1520
        // is always refused, and only the listed values inside that range pass.
        ALLOWED_FUNCTIONS.add(new Integer(1520));
    }

    /**
     * Refuses every field reference whatever fieldTyp is, so no field of any type can appear in a
     * formula checked under this profile. Callers get no distinction between field types here.
     */
    @Override
    public boolean allowesFieldRef( int fieldTyp ) {
        return false;
    }

    /**
     * Answers whether a function id appears in the fixed whitelist, with no other condition
     * applied.
     */
    @Override
    public boolean allowesFunction( int idFn ) {
        // Boxes idFn into a fresh Integer and relies on Integer.equals, which compares int values
        // rather than object identity. The new object therefore matches the list entry with the
        // same number even though they are different instances. Example: idFn 1011 is found and
        // yields true, while 1010 is not listed and yields false.
        return ALLOWED_FUNCTIONS.contains( new Integer( idFn ) );
    }

    /**
     * Loops are permitted without condition. This is the one feature that getErrorCodeForFeature
     * treats apart from all others.
     */
    @Override
    public boolean allowesLoop() {
        return true;
    }

    /**
     * Calls of this kind are permitted without condition. allowesUserFunctionCall below also
     * returns true, so both call-related checks succeed under this profile.
     */
    @Override
    public boolean allowesUDFcall() {
        return true;
    }

    /**
     * Accepts only variables whose type value is exactly zero.
     */
    @Override
    public boolean allowesVariable( int fieldTyp ) {
        // A plain int comparison: fieldTyp 0 gives true, while any other value, such as 1 or -1,
        // gives false.
        return fieldTyp == 0;
    }

    /**
     * Always true, matching allowesUDFcall above, so this profile never rejects a user function
     * call.
     */
    @Override
    public boolean allowesUserFunctionCall() {
        return true;
    }

    /**
     * Returns the profile's display name, which Msg.getMsg looks up for the key
     * "FormulaUserFunction", so the text shown follows that lookup rather than a string fixed in
     * this class.
     */
    @Override
    public String getTypeName() {
        return Msg.getMsg( "FormulaUserFunction" );
    }

    /**
     * Picks the error code to report for a refused feature. Every feature other than Loop maps to
     * the same code, FeatureForbiddenUseInject. Loop is left to the base class's choice.
     */
    @Override
    public ErrorCode getErrorCodeForFeature( FEATURE feature ) {
        // The comparison is by enum identity. Any FEATURE constant other than Loop takes this
        // branch, and so does a null argument, which returns FeatureForbiddenUseInject without
        // throwing.
        if( feature != FEATURE.Loop ) {
            return ErrorCode.FeatureForbiddenUseInject;
        }
        // Only Loop reaches this line. The result is whatever the inherited implementation returns
        // for it, so changes in the base class affect this case only.
        return super.getErrorCodeForFeature( feature );
    }

}
