/*
 * Restricts formula parsing to a fixed whitelist of integer function codes and fixes the answers
 * to the other profile questions. A static initializer fills one shared list when the class is
 * first loaded, so it is complete before any instance method can run. isAllowedFunction is the
 * only method here that reads the list, and it tests membership by value. getErrorFor rejects
 * every feature kind except Loop, which it passes on to BaseFormulaProfile. The remaining
 * overrides ignore their arguments, or use them only in a trivial comparison, and return
 * constants.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Use only the user-level formula functions.
 */
public class UserFunctionFormulaProfile extends BaseFormulaProfile {
    /**
     * List of allowed function codes.
     */
    private static final List<Integer> functionCodes = new ArrayList<Integer>();
    static {
        // The list is static, so every instance of this profile shares the same codes, and nothing
        // in this class changes them after this block. The order of the entries does not matter,
        // because the lookup scans the whole list. For example, 1017 is added before 1004 and both
        // are still found. 1000 is the lowest code added, so any code below it is rejected.
        functionCodes.add( new Integer( 1000 ) );
        functionCodes.add( new Integer( 1001 ) );
        functionCodes.add( new Integer( 1002 ) );
        functionCodes.add( new Integer( 1003 ) );
        // Codes left out of a run are not allowed. 1010, 1015, 1016 and 1019 are never added, so
        // isAllowedFunction returns false for each of them.
        functionCodes.add( new Integer( 1017 ) );
        functionCodes.add( new Integer( 1018 ) );
        functionCodes.add( new Integer( 1004 ) );
        functionCodes.add( new Integer( 1005 ) );
        functionCodes.add( new Integer( 1004 ) );
        functionCodes.add( new Integer( 1005 ) );
        functionCodes.add( new Integer( 1006 ) );
        functionCodes.add( new Integer( 1007 ) );
        functionCodes.add( new Integer( 1008 ) );
        functionCodes.add( new Integer( 1009 ) );
        functionCodes.add( new Integer( 1011 ) );
        functionCodes.add( new Integer( 1012 ) );
        functionCodes.add( new Integer( 1013 ) );
        functionCodes.add( new Integer( 1014 ) );
        functionCodes.add( new Integer( 1222 ) );

        // Each blank-line-separated group is a run of codes. A new allowed code must be added
        // somewhere in this block, because no other method writes to the list.
        functionCodes.add( new Integer( 1020 ) );
        functionCodes.add( new Integer( 1021 ) );
        functionCodes.add( new Integer( 1022 ) );
        functionCodes.add( new Integer( 1023 ) );
        functionCodes.add( new Integer( 1024 ) );
        functionCodes.add( new Integer( 1025 ) );

        functionCodes.add( new Integer( 1026 ) );
        functionCodes.add( new Integer( 1027 ) );
        functionCodes.add( new Integer( 1028 ) );
        functionCodes.add( new Integer( 1029 ) );
        functionCodes.add( new Integer( 1030 ) );
        functionCodes.add( new Integer( 1031 ) );
        functionCodes.add( new Integer( 1032 ) );
        functionCodes.add( new Integer( 1033 ) );
        functionCodes.add( new Integer( 1034 ) );
        functionCodes.add( new Integer( 1035 ) );
        functionCodes.add( new Integer( 1036 ) );
        functionCodes.add( new Integer( 1037 ) );
        functionCodes.add( new Integer( 1038 ) );
        functionCodes.add( new Integer( 1039 ) );

        functionCodes.add( new Integer( 1040 ) );
        functionCodes.add( new Integer( 1041 ) );
        functionCodes.add( new Integer( 1042 ) );
        functionCodes.add( new Integer( 1043 ) );

        functionCodes.add( new Integer( 1044 ) );

        functionCodes.add( new Integer( 1050 ) );
        functionCodes.add( new Integer( 1051 ) );
        functionCodes.add( new Integer( 1052 ) );
        functionCodes.add( new Integer( 1053 ) );
        functionCodes.add( new Integer( 1054 ) );
        functionCodes.add( new Integer( 1055 ) );
        functionCodes.add( new Integer( 1056 ) );
        functionCodes.add( new Integer( 1057 ) );
        functionCodes.add( new Integer( 1058 ) );
        functionCodes.add( new Integer( 1059 ) );
        functionCodes.add( new Integer( 1060 ) );

        functionCodes.add( new Integer( 1061 ) );
        functionCodes.add( new Integer( 1062 ) );

        functionCodes.add( new Integer( 1070 ) );
        functionCodes.add( new Integer( 1071 ) );
        functionCodes.add( new Integer( 1072 ) );
        functionCodes.add( new Integer( 1073 ) );
        functionCodes.add( new Integer( 1074 ) );
        functionCodes.add( new Integer( 1075 ) );
        functionCodes.add( new Integer( 1076 ) );
        functionCodes.add( new Integer( 1077 ) );
        functionCodes.add( new Integer( 1078 ) );
        functionCodes.add( new Integer( 1079 ) );
        functionCodes.add( new Integer( 1080 ) );
        functionCodes.add( new Integer( 1081 ) );
        functionCodes.add( new Integer( 1082 ) );
        functionCodes.add( new Integer( 1083 ) );
        functionCodes.add( new Integer( 1084 ) );
        functionCodes.add( new Integer( 1085 ) );
        functionCodes.add( new Integer( 1086 ) );
        functionCodes.add( new Integer( 1087 ) );
        functionCodes.add( new Integer( 1088 ) );
        functionCodes.add( new Integer( 1089 ) );
        functionCodes.add( new Integer( 1090 ) );
        functionCodes.add( new Integer( 1091 ) );
        functionCodes.add( new Integer( 1092 ) );
        functionCodes.add( new Integer( 1093 ) );
        functionCodes.add( new Integer( 1094 ) );
        functionCodes.add( new Integer( 1095 ) );
        functionCodes.add( new Integer( 1096 ) );
        functionCodes.add( new Integer( 1097 ) );
        functionCodes.add( new Integer( 1098 ) );

        functionCodes.add( new Integer( 1100 ) );
        functionCodes.add( new Integer( 1101 ) );
        functionCodes.add( new Integer( 1102 ) );
        functionCodes.add( new Integer( 1103 ) );
        functionCodes.add( new Integer( 1104 ) );
        functionCodes.add( new Integer( 1105 ) );
        functionCodes.add( new Integer( 1106 ) );
        functionCodes.add( new Integer( 1107 ) );
        functionCodes.add( new Integer( 1108 ) );
        functionCodes.add( new Integer( 1109 ) );
        functionCodes.add( new Integer( 1110 ) );
        functionCodes.add( new Integer( 1111 ) );
        functionCodes.add( new Integer( 1112 ) );
        functionCodes.add( new Integer( 1113 ) );
        functionCodes.add( new Integer( 1114 ) );
        functionCodes.add( new Integer( 1115 ) );
        functionCodes.add( new Integer( 1116 ) );
        functionCodes.add( new Integer( 1117 ) );
        functionCodes.add( new Integer( 1118 ) );
        functionCodes.add( new Integer( 1119 ) );
        functionCodes.add( new Integer( 1120 ) );
        functionCodes.add( new Integer( 1121 ) );
        functionCodes.add( new Integer( 1122 ) );
        functionCodes.add( new Integer( 1123 ) );
        functionCodes.add( new Integer( 1124 ) );
        functionCodes.add( new Integer( 1125 ) );
        functionCodes.add( new Integer( 1126 ) );

        functionCodes.add( new Integer( 1140 ) );
        functionCodes.add( new Integer( 1141 ) );
        functionCodes.add( new Integer( 1142 ) );
        functionCodes.add( new Integer( 1143 ) );
        functionCodes.add( new Integer( 1144 ) );
        functionCodes.add( new Integer( 1145 ) );
        functionCodes.add( new Integer( 1146 ) );
        functionCodes.add( new Integer( 1147 ) );
        functionCodes.add( new Integer( 1148 ) );
        functionCodes.add( new Integer( 1149 ) );
        functionCodes.add( new Integer( 1150 ) );
        functionCodes.add( new Integer( 1151 ) );
        functionCodes.add( new Integer( 1152 ) );
        functionCodes.add( new Integer( 1153 ) );
        functionCodes.add( new Integer( 1154 ) );
        functionCodes.add( new Integer( 1155 ) );
        functionCodes.add( new Integer( 1156 ) );
        functionCodes.add( new Integer( 1157 ) );
        functionCodes.add( new Integer( 1158 ) );
        functionCodes.add( new Integer( 1159 ) );
        functionCodes.add( new Integer( 1160 ) );
        functionCodes.add( new Integer( 1161 ) );
        functionCodes.add( new Integer( 1162 ) );
        functionCodes.add( new Integer( 1163 ) );
        functionCodes.add( new Integer( 1164 ) );
        functionCodes.add( new Integer( 1165 ) );
        functionCodes.add( new Integer( 1166 ) );

        // These entries are sparse rather than a run. Codes between them, such as 1172 or 1191,
        // stay disallowed.
        functionCodes.add( new Integer( 1171 ) );
        functionCodes.add( new Integer( 1183 ) );
        functionCodes.add( new Integer( 1190 ) );
        functionCodes.add( new Integer( 1192 ) );

        functionCodes.add( new Integer( 1200 ) );
        functionCodes.add( new Integer( 1201 ) );
        functionCodes.add( new Integer( 1202 ) );

        functionCodes.add( new Integer( 1240 ) );
        functionCodes.add( new Integer( 1241 ) );
        functionCodes.add( new Integer( 1242 ) );
        functionCodes.add( new Integer( 1243 ) );
        functionCodes.add( new Integer( 1244 ) );
        functionCodes.add( new Integer( 1245 ) );
        functionCodes.add( new Integer( 1246 ) );
        functionCodes.add( new Integer( 1247 ) );
        functionCodes.add( new Integer( 1248 ) );
        functionCodes.add( new Integer( 1249 ) );
        functionCodes.add( new Integer( 1250 ) );
        functionCodes.add( new Integer( 1251 ) );
        // 1252 is skipped between 1251 and 1253, so a lookup for 1252 returns false.
        functionCodes.add( new Integer( 1253 ) );

        functionCodes.add( new Integer( 1260 ) );
        functionCodes.add( new Integer( 1261 ) );
        functionCodes.add( new Integer( 1262 ) );
        functionCodes.add( new Integer( 1263 ) );
        functionCodes.add( new Integer( 1264 ) );
        functionCodes.add( new Integer( 1265 ) );
        functionCodes.add( new Integer( 1266 ) );
        functionCodes.add( new Integer( 1267 ) );
        functionCodes.add( new Integer( 1268 ) );
        functionCodes.add( new Integer( 1269 ) );
        functionCodes.add( new Integer( 1270 ) );
        functionCodes.add( new Integer( 1271 ) );
        functionCodes.add( new Integer( 1272 ) );
        functionCodes.add( new Integer( 1273 ) );
        functionCodes.add( new Integer( 1274 ) );
        functionCodes.add( new Integer( 1275 ) );
        functionCodes.add( new Integer( 1276 ) );
        functionCodes.add( new Integer( 1277 ) );
        functionCodes.add( new Integer( 1278 ) );
        functionCodes.add( new Integer( 1279 ) );
        functionCodes.add( new Integer( 1280 ) );
        functionCodes.add( new Integer( 1281 ) );
        functionCodes.add( new Integer( 1282 ) );
        functionCodes.add( new Integer( 1283 ) );
        functionCodes.add( new Integer( 1284 ) );
        functionCodes.add( new Integer( 1285 ) );
        functionCodes.add( new Integer( 1286 ) );
        functionCodes.add( new Integer( 1287 ) );
        functionCodes.add( new Integer( 1288 ) );
        functionCodes.add( new Integer( 1289 ) );
        functionCodes.add( new Integer( 1290 ) );
        functionCodes.add( new Integer( 1291 ) );
        functionCodes.add( new Integer( 1292 ) );
        functionCodes.add( new Integer( 1293 ) );
        functionCodes.add( new Integer( 1294 ) );
        functionCodes.add( new Integer( 1295 ) );
        functionCodes.add( new Integer( 1296 ) );
        functionCodes.add( new Integer( 1297 ) );
        functionCodes.add( new Integer( 1298 ) );
        functionCodes.add( new Integer( 1299 ) );
        functionCodes.add( new Integer( 1300 ) );
        functionCodes.add( new Integer( 1301 ) );
        functionCodes.add( new Integer( 1302 ) );
        functionCodes.add( new Integer( 1303 ) );
        functionCodes.add( new Integer( 1304 ) );

        functionCodes.add( new Integer( 1315 ) );
        functionCodes.add( new Integer( 1316 ) );
        functionCodes.add( new Integer( 1317 ) );

        functionCodes.add( new Integer( 1330 ) );
        functionCodes.add( new Integer( 1331 ) );
        // 1332 is not in the list, although the codes on either side of it are.
        functionCodes.add( new Integer( 1333 ) );
        functionCodes.add( new Integer( 1334 ) );
        functionCodes.add( new Integer( 1335 ) );
        functionCodes.add( new Integer( 1336 ) );
        functionCodes.add( new Integer( 1337 ) );
        functionCodes.add( new Integer( 1338 ) );
        functionCodes.add( new Integer( 1339 ) );
        functionCodes.add( new Integer( 1340 ) );

        functionCodes.add( new Integer( 1350 ) );
        functionCodes.add( new Integer( 1351 ) );
        functionCodes.add( new Integer( 1352 ) );
        functionCodes.add( new Integer( 1353 ) );

        functionCodes.add( new Integer( 1360 ) );
        functionCodes.add( new Integer( 1361 ) );
        functionCodes.add( new Integer( 1362 ) );
        functionCodes.add( new Integer( 1363 ) );
        functionCodes.add( new Integer( 1364 ) );

        functionCodes.add( new Integer( 1370 ) );

        functionCodes.add( new Integer( 1500 ) );
        // Only 1500, 1503 and 1504 are added at the start of this range. 1501 and 1502 are
        // rejected.
        functionCodes.add( new Integer( 1503 ) );
        functionCodes.add( new Integer( 1504 ) );

        functionCodes.add( new Integer( 1508 ) );
        functionCodes.add( new Integer( 1509 ) );
        functionCodes.add( new Integer( 1510 ) );
        functionCodes.add( new Integer( 1511 ) );
        functionCodes.add( new Integer( 1512 ) );
        functionCodes.add( new Integer( 1513 ) );
        // 1514 is absent, so this run is broken just before 1515.
        functionCodes.add( new Integer( 1515 ) );

        // 1520 is the highest code added, so every larger code fails the membership test.
        functionCodes.add( new Integer( 1520 ) );
    }

    /**
     * Returns a description about the profile. This string must be Globalized.
     * 
     * @return description.
     */
    @Override
    public String getDescription() {
        // The description is fetched from Msg by key rather than returned as a literal, so the
        // shown text follows the message resources behind that key.
        return Msg.getMsg( "FormulaUserFunction" );
    }

    /**
     * @return true, if the user can read the formula.
     */
    @Override
    public boolean isUserVisible() {
        // Fixed at true for every instance of this profile, whatever formula is involved.
        return true;
    }

    /**
     * Is the feature allowed in this profile.
     * 
     * @param checkFeature type of feature.
     * @return error.
     */
    @Override
    public ReportErrorCode getErrorFor( FormulaProfile.FeatureKind checkFeature ) {
        // Loop is the only feature kind that reaches the base class. Every other kind is decided
        // here without consulting BaseFormulaProfile.
        if( checkFeature != FormulaProfile.FeatureKind.Loop ) {
            // Every non-Loop feature kind receives this same error code. Because the check comes
            // before the call to super, none of those kinds ever sees the base class's answer.
            return ReportErrorCode.FeatureForbiddenUseInject;
        }

        // For Loop, the result is whatever the base class returns, so changing BaseFormulaProfile
        // changes this profile's answer for loops only.
        return super.getErrorFor( checkFeature );
    }

    /**
     * Is deprecated functions allowed.
     * 
     * @return true, if deprecated functions are allowed.
     */
    @Override
    public boolean isDeprecated( int functionName ) {
        // The argument is ignored, so no function code is ever reported as deprecated under this
        // profile. Allowed and rejected codes are treated the same here.
        return false;
    }

    /**
     * Is a function with the name allowed.
     * 
     * @param name function name
     * @return true, if allowed
     */
    @Override
    public boolean isAllowedFunction( int name ) {
        // The int is boxed so it can be compared against the list's Integer elements.
        Integer code = name;
        // List.contains compares elements with equals, so the match is by numeric value. This
        // works even though each entry was built with new Integer as a separate object. For
        // example, isAllowedFunction(1222) finds the entry added in the first group and returns
        // true, while isAllowedFunction(1010) scans the whole list and returns false.
        return functionCodes.contains( code );
    }

    /**
     * @return true, if empty arguments are allowed.
     */
    @Override
    public boolean allowsEmptyArgs() {
        // Fixed at true for this profile, without looking at the function or the formula.
        return true;
    }

    /**
     * Is this a cachable function
     * 
     * @return true, if cachable.
     */
    @Override
    public boolean isCacheable() {
        // Always reports cacheable. No per-call state is involved, since the method takes no
        // arguments.
        return true;
    }

    /**
     * Some functions can start at index 0 or at index 1 for arrays.
     * 
     * @return true, if 0 is the start index.
     */
    @Override
    public boolean isZeroIndex( int i ) {
        // True only for exactly 0. For example, isZeroIndex(0) returns true, while isZeroIndex(1)
        // and any negative or larger value return false.
        return i == 0;
    }
}
