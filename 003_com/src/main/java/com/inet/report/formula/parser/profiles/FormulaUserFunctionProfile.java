/*
 * Answers fixed questions about formula codes for the user-function case: which integer codes are
 * recognized, whether any code is special, which argument value is the default, and constant flags
 * for user-defined, range and customization support. A static list of recognized codes is built
 * once during class initialization and shared by all instances, and isKnownCode is the only
 * reader. The remaining methods return constants or test a single literal, so results do not
 * depend on call order or earlier calls. The display name comes from LocalizedMessages on each
 * request.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.LocalizedMessages;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements FormulaProfile with constant answers and no instance fields, so every instance gives
 * the same result for every query. Its code list is a superset of FormulaPromptProfile's except
 * for 1521.
 */
public class FormulaUserFunctionProfile implements FormulaProfile {
    /**
     * Recognized codes, boxed as Integers. The field is private and only the static initializer
     * below adds to it, so after class initialization the contents stay fixed. It holds 237
     * entries in ascending order, but the lookup scans linearly and ignores that order.
     */
    private static final List<Integer> codes = new ArrayList();

    static {
        // Each add call registers one code. The runs start as in FormulaPromptProfile, with 1000
        // to 1009 and then 1011 to 1014, so 1010 is rejected here as well.
        codes.add(new Integer(1000));
        codes.add(new Integer(1001));
        codes.add(new Integer(1002));
        codes.add(new Integer(1003));
        codes.add(new Integer(1004));
        codes.add(new Integer(1005));
        codes.add(new Integer(1006));
        codes.add(new Integer(1007));
        codes.add(new Integer(1008));
        codes.add(new Integer(1009));
        codes.add(new Integer(1011));
        codes.add(new Integer(1012));
        codes.add(new Integer(1013));
        codes.add(new Integer(1014));
        codes.add(new Integer(1020));
        codes.add(new Integer(1021));
        codes.add(new Integer(1022));
        codes.add(new Integer(1023));
        codes.add(new Integer(1024));
        codes.add(new Integer(1025));
        codes.add(new Integer(1026));
        codes.add(new Integer(1027));
        codes.add(new Integer(1028));
        codes.add(new Integer(1029));
        codes.add(new Integer(1030));
        codes.add(new Integer(1031));
        codes.add(new Integer(1032));
        codes.add(new Integer(1033));
        codes.add(new Integer(1034));
        codes.add(new Integer(1035));
        codes.add(new Integer(1036));
        codes.add(new Integer(1037));
        codes.add(new Integer(1038));
        codes.add(new Integer(1039));
        codes.add(new Integer(1040));
        codes.add(new Integer(1041));
        codes.add(new Integer(1042));
        codes.add(new Integer(1043));
        codes.add(new Integer(1044));
        codes.add(new Integer(1050));
        codes.add(new Integer(1051));
        codes.add(new Integer(1052));
        codes.add(new Integer(1053));
        codes.add(new Integer(1054));
        codes.add(new Integer(1055));
        codes.add(new Integer(1056));
        codes.add(new Integer(1057));
        codes.add(new Integer(1058));
        codes.add(new Integer(1059));
        codes.add(new Integer(1060));
        codes.add(new Integer(1061));
        codes.add(new Integer(1062));
        codes.add(new Integer(1070));
        codes.add(new Integer(1071));
        codes.add(new Integer(1072));
        codes.add(new Integer(1073));
        codes.add(new Integer(1074));
        codes.add(new Integer(1075));
        codes.add(new Integer(1076));
        codes.add(new Integer(1077));
        codes.add(new Integer(1078));
        codes.add(new Integer(1079));
        codes.add(new Integer(1080));
        codes.add(new Integer(1081));
        codes.add(new Integer(1082));
        codes.add(new Integer(1083));
        codes.add(new Integer(1084));
        codes.add(new Integer(1085));
        codes.add(new Integer(1086));
        codes.add(new Integer(1087));
        codes.add(new Integer(1088));
        codes.add(new Integer(1089));
        codes.add(new Integer(1090));
        codes.add(new Integer(1091));
        codes.add(new Integer(1092));
        codes.add(new Integer(1093));
        codes.add(new Integer(1094));
        codes.add(new Integer(1095));
        codes.add(new Integer(1096));
        codes.add(new Integer(1097));
        codes.add(new Integer(1098));
        codes.add(new Integer(1100));
        codes.add(new Integer(1101));
        codes.add(new Integer(1102));
        codes.add(new Integer(1103));
        codes.add(new Integer(1104));
        codes.add(new Integer(1105));
        codes.add(new Integer(1106));
        codes.add(new Integer(1107));
        codes.add(new Integer(1108));
        codes.add(new Integer(1109));
        codes.add(new Integer(1110));
        codes.add(new Integer(1111));
        codes.add(new Integer(1112));
        codes.add(new Integer(1113));
        codes.add(new Integer(1114));
        codes.add(new Integer(1115));
        codes.add(new Integer(1116));
        codes.add(new Integer(1117));
        codes.add(new Integer(1118));
        codes.add(new Integer(1119));
        codes.add(new Integer(1120));
        codes.add(new Integer(1121));
        codes.add(new Integer(1122));
        codes.add(new Integer(1123));
        codes.add(new Integer(1124));
        codes.add(new Integer(1125));
        codes.add(new Integer(1126));
        codes.add(new Integer(1140));
        codes.add(new Integer(1141));
        codes.add(new Integer(1142));
        codes.add(new Integer(1143));
        codes.add(new Integer(1144));
        codes.add(new Integer(1145));
        codes.add(new Integer(1146));
        codes.add(new Integer(1147));
        codes.add(new Integer(1148));
        codes.add(new Integer(1149));
        codes.add(new Integer(1150));
        codes.add(new Integer(1151));
        codes.add(new Integer(1152));
        codes.add(new Integer(1153));
        codes.add(new Integer(1154));
        codes.add(new Integer(1155));
        codes.add(new Integer(1156));
        codes.add(new Integer(1157));
        codes.add(new Integer(1158));
        codes.add(new Integer(1159));
        codes.add(new Integer(1160));
        codes.add(new Integer(1161));
        codes.add(new Integer(1162));
        codes.add(new Integer(1163));
        codes.add(new Integer(1164));
        codes.add(new Integer(1165));
        codes.add(new Integer(1166));
        codes.add(new Integer(1171));
        codes.add(new Integer(1183));
        codes.add(new Integer(1190));
        codes.add(new Integer(1192));
        codes.add(new Integer(1200));
        codes.add(new Integer(1201));
        codes.add(new Integer(1202));
        // Run 1240 to 1253 is accepted here but is absent from FormulaPromptProfile.
        // isKnownCode(1245) is true in this profile and false in that one.
        codes.add(new Integer(1240));
        codes.add(new Integer(1241));
        codes.add(new Integer(1242));
        codes.add(new Integer(1243));
        codes.add(new Integer(1244));
        codes.add(new Integer(1245));
        codes.add(new Integer(1246));
        codes.add(new Integer(1247));
        codes.add(new Integer(1248));
        codes.add(new Integer(1249));
        codes.add(new Integer(1250));
        codes.add(new Integer(1251));
        codes.add(new Integer(1252));
        codes.add(new Integer(1253));
        codes.add(new Integer(1260));
        codes.add(new Integer(1261));
        codes.add(new Integer(1262));
        codes.add(new Integer(1263));
        codes.add(new Integer(1264));
        codes.add(new Integer(1265));
        codes.add(new Integer(1266));
        codes.add(new Integer(1267));
        codes.add(new Integer(1268));
        // 1269, 1270, 1271 and later 1274 fill the gaps left in FormulaPromptProfile, so this
        // profile accepts the whole unbroken run 1260 to 1304.
        codes.add(new Integer(1269));
        codes.add(new Integer(1270));
        codes.add(new Integer(1271));
        codes.add(new Integer(1272));
        codes.add(new Integer(1273));
        codes.add(new Integer(1274));
        codes.add(new Integer(1275));
        codes.add(new Integer(1276));
        codes.add(new Integer(1277));
        codes.add(new Integer(1278));
        codes.add(new Integer(1279));
        codes.add(new Integer(1280));
        codes.add(new Integer(1281));
        codes.add(new Integer(1282));
        codes.add(new Integer(1283));
        codes.add(new Integer(1284));
        codes.add(new Integer(1285));
        codes.add(new Integer(1286));
        codes.add(new Integer(1287));
        codes.add(new Integer(1288));
        codes.add(new Integer(1289));
        codes.add(new Integer(1290));
        codes.add(new Integer(1291));
        codes.add(new Integer(1292));
        codes.add(new Integer(1293));
        codes.add(new Integer(1294));
        codes.add(new Integer(1295));
        codes.add(new Integer(1296));
        codes.add(new Integer(1297));
        codes.add(new Integer(1298));
        codes.add(new Integer(1299));
        codes.add(new Integer(1300));
        codes.add(new Integer(1301));
        codes.add(new Integer(1302));
        codes.add(new Integer(1303));
        codes.add(new Integer(1304));
        codes.add(new Integer(1315));
        codes.add(new Integer(1316));
        codes.add(new Integer(1317));
        codes.add(new Integer(1330));
        codes.add(new Integer(1331));
        // 1332 and 1336 complete the run 1330 to 1340 here, while FormulaPromptProfile skips both.
        codes.add(new Integer(1332));
        codes.add(new Integer(1333));
        codes.add(new Integer(1334));
        codes.add(new Integer(1335));
        codes.add(new Integer(1336));
        codes.add(new Integer(1337));
        codes.add(new Integer(1338));
        codes.add(new Integer(1339));
        codes.add(new Integer(1340));
        codes.add(new Integer(1350));
        codes.add(new Integer(1351));
        codes.add(new Integer(1352));
        codes.add(new Integer(1353));
        codes.add(new Integer(1360));
        codes.add(new Integer(1361));
        codes.add(new Integer(1362));
        codes.add(new Integer(1363));
        codes.add(new Integer(1364));
        codes.add(new Integer(1370));
        // The tail above 1500 is sparse: 1500, 1503, 1504, then 1508 to 1515, then 1520. Values
        // such as 1501, 1505 or 1516 are rejected.
        codes.add(new Integer(1500));
        codes.add(new Integer(1503));
        codes.add(new Integer(1504));
        codes.add(new Integer(1508));
        codes.add(new Integer(1509));
        codes.add(new Integer(1510));
        codes.add(new Integer(1511));
        codes.add(new Integer(1512));
        codes.add(new Integer(1513));
        codes.add(new Integer(1514));
        codes.add(new Integer(1515));
        // Last entry. 1521 is not registered, so isKnownCode(1521) is false here although
        // FormulaPromptProfile accepts it.
        codes.add(new Integer(1520));
    }

    /**
     * No code is special in this profile. The method ignores its argument and returns false even
     * for 16, which FormulaPromptProfile treats as special.
     */
    public boolean isSpecialCode(int i) {
        return false;
    }

    /**
     * Membership test against the static list. For example, isKnownCode(1240) returns true and
     * isKnownCode(1239) returns false.
     */
    public boolean isKnownCode(int i) {
        // contains relies on Integer.equals, so the newly boxed argument matches by value rather
        // than by identity. An unknown code costs a full scan of 237 entries.
        return codes.contains(new Integer(i));
    }

    /**
     * Constant true, the only one of the two profiles in this document to answer true here.
     */
    public boolean isUserDefined() {
        return true;
    }

    /**
     * Constant false, so this profile never offers range support, the same as
     * FormulaPromptProfile.
     */
    public boolean allowsRange() {
        return false;
    }

    /**
     * Equality with 0 is the whole rule: 0 is the default argument and every other value,
     * including negatives, is not.
     */
    public boolean isDefaultArg(int i) {
        return i == 0;
    }

    public String getTypeName() {
        // Looked up on every call with the key "FormulaUserFunction" and not stored, so the text
        // reflects whatever LocalizedMessages returns at that moment.
        return LocalizedMessages.getMsg("FormulaUserFunction");
    }

    @Override // com.inet.report.formula.parser.profiles.FormulaProfile
    public boolean isCustomizable() {
        // Constant true, whereas FormulaPromptProfile returns false for the same query.
        return true;
    }
}
