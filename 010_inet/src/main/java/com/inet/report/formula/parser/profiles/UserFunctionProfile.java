/*
 * Defines the formula profile for user defined functions. It recognises a fixed set of function
 * IDs, accepts no parameters and restricts no functions. It reports itself as visible, cacheable
 * and stateless. The ID set is a static list, filled once during class initialization and then
 * only read by isKnownFunction, so every instance shares it. getErrorCode picks the error for a
 * forbidden element kind: loops go to the base profile's handling, and every other kind gets one
 * fixed code.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile for user defined formula functions.
 */
public class UserFunctionProfile extends BaseProfile {

    /**
     * Function IDs this profile recognises, shared by all instances. The static block below fills
     * it during class initialization, which the JVM finishes before any instance method can read
     * it, and nothing in this class changes it later. Lookup uses List.contains, a linear scan
     * comparing by Integer.equals, so the order of entries has no effect on any result.
     */
    private static final List<Integer> allowedIds = new ArrayList<Integer>();
    static {
        // The IDs come in ascending runs with gaps, and a value inside a gap is not added. For
        // example 1010 lies between 1009 and 1011, so isKnownFunction(1010) returns false.
        // Supporting another ID means adding one more line to this block.
        allowedIds.add( new Integer( 1000 ) );
        allowedIds.add( new Integer( 1001 ) );
        allowedIds.add( new Integer( 1002 ) );
        allowedIds.add( new Integer( 1003 ) );
        allowedIds.add( new Integer( 1004 ) );
        allowedIds.add( new Integer( 1005 ) );
        allowedIds.add( new Integer( 1006 ) );
        allowedIds.add( new Integer( 1007 ) );
        allowedIds.add( new Integer( 1008 ) );
        allowedIds.add( new Integer( 1009 ) );
        allowedIds.add( new Integer( 1011 ) );
        allowedIds.add( new Integer( 1012 ) );
        allowedIds.add( new Integer( 1013 ) );
        allowedIds.add( new Integer( 1014 ) );
        // 1222 sits between 1014 and 1020 in the list rather than in numeric order; because lookup
        // is a scan by equality, its position makes no difference.
        allowedIds.add( new Integer( 1222 ) );
        allowedIds.add( new Integer( 1020 ) );
        allowedIds.add( new Integer( 1021 ) );
        allowedIds.add( new Integer( 1022 ) );
        allowedIds.add( new Integer( 1023 ) );
        allowedIds.add( new Integer( 1024 ) );
        allowedIds.add( new Integer( 1025 ) );
        allowedIds.add( new Integer( 1026 ) );
        allowedIds.add( new Integer( 1027 ) );
        allowedIds.add( new Integer( 1028 ) );
        allowedIds.add( new Integer( 1029 ) );
        allowedIds.add( new Integer( 1030 ) );
        allowedIds.add( new Integer( 1031 ) );
        allowedIds.add( new Integer( 1032 ) );
        allowedIds.add( new Integer( 1033 ) );
        allowedIds.add( new Integer( 1034 ) );
        allowedIds.add( new Integer( 1035 ) );
        allowedIds.add( new Integer( 1036 ) );
        allowedIds.add( new Integer( 1037 ) );
        allowedIds.add( new Integer( 1038 ) );
        allowedIds.add( new Integer( 1039 ) );
        allowedIds.add( new Integer( 1040 ) );
        allowedIds.add( new Integer( 1041 ) );
        allowedIds.add( new Integer( 1042 ) );
        allowedIds.add( new Integer( 1043 ) );
        allowedIds.add( new Integer( 1044 ) );
        // 1045 to 1049 are not added; this run starts at 1050.
        allowedIds.add( new Integer( 1050 ) );
        allowedIds.add( new Integer( 1051 ) );
        allowedIds.add( new Integer( 1052 ) );
        allowedIds.add( new Integer( 1053 ) );
        allowedIds.add( new Integer( 1054 ) );
        allowedIds.add( new Integer( 1055 ) );
        allowedIds.add( new Integer( 1056 ) );
        allowedIds.add( new Integer( 1057 ) );
        allowedIds.add( new Integer( 1058 ) );
        allowedIds.add( new Integer( 1059 ) );
        allowedIds.add( new Integer( 1060 ) );
        allowedIds.add( new Integer( 1061 ) );
        allowedIds.add( new Integer( 1062 ) );
        allowedIds.add( new Integer( 1070 ) );
        allowedIds.add( new Integer( 1071 ) );
        allowedIds.add( new Integer( 1072 ) );
        allowedIds.add( new Integer( 1073 ) );
        allowedIds.add( new Integer( 1074 ) );
        allowedIds.add( new Integer( 1075 ) );
        allowedIds.add( new Integer( 1076 ) );
        allowedIds.add( new Integer( 1077 ) );
        allowedIds.add( new Integer( 1078 ) );
        allowedIds.add( new Integer( 1079 ) );
        allowedIds.add( new Integer( 1080 ) );
        allowedIds.add( new Integer( 1081 ) );
        allowedIds.add( new Integer( 1082 ) );
        allowedIds.add( new Integer( 1083 ) );
        allowedIds.add( new Integer( 1084 ) );
        allowedIds.add( new Integer( 1085 ) );
        allowedIds.add( new Integer( 1086 ) );
        allowedIds.add( new Integer( 1087 ) );
        allowedIds.add( new Integer( 1088 ) );
        allowedIds.add( new Integer( 1089 ) );
        allowedIds.add( new Integer( 1090 ) );
        allowedIds.add( new Integer( 1091 ) );
        allowedIds.add( new Integer( 1092 ) );
        allowedIds.add( new Integer( 1093 ) );
        allowedIds.add( new Integer( 1094 ) );
        allowedIds.add( new Integer( 1095 ) );
        allowedIds.add( new Integer( 1096 ) );
        allowedIds.add( new Integer( 1097 ) );
        allowedIds.add( new Integer( 1098 ) );
        // 1099 is not added; the run resumes at 1100.
        allowedIds.add( new Integer( 1100 ) );
        allowedIds.add( new Integer( 1101 ) );
        allowedIds.add( new Integer( 1102 ) );
        allowedIds.add( new Integer( 1103 ) );
        allowedIds.add( new Integer( 1104 ) );
        allowedIds.add( new Integer( 1105 ) );
        allowedIds.add( new Integer( 1106 ) );
        allowedIds.add( new Integer( 1107 ) );
        allowedIds.add( new Integer( 1108 ) );
        allowedIds.add( new Integer( 1109 ) );
        allowedIds.add( new Integer( 1110 ) );
        allowedIds.add( new Integer( 1111 ) );
        allowedIds.add( new Integer( 1112 ) );
        allowedIds.add( new Integer( 1113 ) );
        allowedIds.add( new Integer( 1114 ) );
        allowedIds.add( new Integer( 1115 ) );
        allowedIds.add( new Integer( 1116 ) );
        allowedIds.add( new Integer( 1117 ) );
        allowedIds.add( new Integer( 1118 ) );
        allowedIds.add( new Integer( 1119 ) );
        allowedIds.add( new Integer( 1120 ) );
        allowedIds.add( new Integer( 1121 ) );
        allowedIds.add( new Integer( 1122 ) );
        allowedIds.add( new Integer( 1123 ) );
        allowedIds.add( new Integer( 1124 ) );
        allowedIds.add( new Integer( 1125 ) );
        allowedIds.add( new Integer( 1126 ) );
        // 1127 to 1139 are not added; the next run starts at 1140.
        allowedIds.add( new Integer( 1140 ) );
        allowedIds.add( new Integer( 1141 ) );
        allowedIds.add( new Integer( 1142 ) );
        allowedIds.add( new Integer( 1143 ) );
        allowedIds.add( new Integer( 1144 ) );
        allowedIds.add( new Integer( 1145 ) );
        allowedIds.add( new Integer( 1146 ) );
        allowedIds.add( new Integer( 1147 ) );
        allowedIds.add( new Integer( 1148 ) );
        allowedIds.add( new Integer( 1149 ) );
        allowedIds.add( new Integer( 1150 ) );
        allowedIds.add( new Integer( 1151 ) );
        allowedIds.add( new Integer( 1152 ) );
        allowedIds.add( new Integer( 1153 ) );
        allowedIds.add( new Integer( 1154 ) );
        allowedIds.add( new Integer( 1155 ) );
        allowedIds.add( new Integer( 1156 ) );
        allowedIds.add( new Integer( 1157 ) );
        allowedIds.add( new Integer( 1158 ) );
        allowedIds.add( new Integer( 1159 ) );
        allowedIds.add( new Integer( 1160 ) );
        allowedIds.add( new Integer( 1161 ) );
        allowedIds.add( new Integer( 1162 ) );
        allowedIds.add( new Integer( 1163 ) );
        allowedIds.add( new Integer( 1164 ) );
        allowedIds.add( new Integer( 1165 ) );
        allowedIds.add( new Integer( 1166 ) );

        // This group is sparse: only 1171, 1183, 1190, 1192 and 1200 to 1202 are added, so nearby
        // values such as 1170 or 1191 are unknown to this profile.
        allowedIds.add( new Integer( 1171 ) );
        allowedIds.add( new Integer( 1183 ) );
        allowedIds.add( new Integer( 1190 ) );
        allowedIds.add( new Integer( 1192 ) );
        allowedIds.add( new Integer( 1200 ) );
        allowedIds.add( new Integer( 1201 ) );
        allowedIds.add( new Integer( 1202 ) );

        // 1252 is skipped here, so this run covers 1240 to 1251 plus 1253.
        allowedIds.add( new Integer( 1240 ) );
        allowedIds.add( new Integer( 1241 ) );
        allowedIds.add( new Integer( 1242 ) );
        allowedIds.add( new Integer( 1243 ) );
        allowedIds.add( new Integer( 1244 ) );
        allowedIds.add( new Integer( 1245 ) );
        allowedIds.add( new Integer( 1246 ) );
        allowedIds.add( new Integer( 1247 ) );
        allowedIds.add( new Integer( 1248 ) );
        allowedIds.add( new Integer( 1249 ) );
        allowedIds.add( new Integer( 1250 ) );
        allowedIds.add( new Integer( 1251 ) );
        allowedIds.add( new Integer( 1253 ) );

        // Unbroken run from 1260 through 1304; every value in it is known.
        allowedIds.add( new Integer( 1260 ) );
        allowedIds.add( new Integer( 1261 ) );
        allowedIds.add( new Integer( 1262 ) );
        allowedIds.add( new Integer( 1263 ) );
        allowedIds.add( new Integer( 1264 ) );
        allowedIds.add( new Integer( 1265 ) );
        allowedIds.add( new Integer( 1266 ) );
        allowedIds.add( new Integer( 1267 ) );
        allowedIds.add( new Integer( 1268 ) );
        allowedIds.add( new Integer( 1269 ) );
        allowedIds.add( new Integer( 1270 ) );
        allowedIds.add( new Integer( 1271 ) );
        allowedIds.add( new Integer( 1272 ) );
        allowedIds.add( new Integer( 1273 ) );
        allowedIds.add( new Integer( 1274 ) );
        allowedIds.add( new Integer( 1275 ) );
        allowedIds.add( new Integer( 1276 ) );
        allowedIds.add( new Integer( 1277 ) );
        allowedIds.add( new Integer( 1278 ) );
        allowedIds.add( new Integer( 1279 ) );
        allowedIds.add( new Integer( 1280 ) );
        allowedIds.add( new Integer( 1281 ) );
        allowedIds.add( new Integer( 1282 ) );
        allowedIds.add( new Integer( 1283 ) );
        allowedIds.add( new Integer( 1284 ) );
        allowedIds.add( new Integer( 1285 ) );
        allowedIds.add( new Integer( 1286 ) );
        allowedIds.add( new Integer( 1287 ) );
        allowedIds.add( new Integer( 1288 ) );
        allowedIds.add( new Integer( 1289 ) );
        allowedIds.add( new Integer( 1290 ) );
        allowedIds.add( new Integer( 1291 ) );
        allowedIds.add( new Integer( 1292 ) );
        allowedIds.add( new Integer( 1293 ) );
        allowedIds.add( new Integer( 1294 ) );
        allowedIds.add( new Integer( 1295 ) );
        allowedIds.add( new Integer( 1296 ) );
        allowedIds.add( new Integer( 1297 ) );
        allowedIds.add( new Integer( 1298 ) );
        allowedIds.add( new Integer( 1299 ) );
        allowedIds.add( new Integer( 1300 ) );
        allowedIds.add( new Integer( 1301 ) );
        allowedIds.add( new Integer( 1302 ) );
        allowedIds.add( new Integer( 1303 ) );
        allowedIds.add( new Integer( 1304 ) );

        // Only 1315 to 1317 are added in this short run.
        allowedIds.add( new Integer( 1315 ) );
        allowedIds.add( new Integer( 1316 ) );
        allowedIds.add( new Integer( 1317 ) );

        // 1332 is skipped in this run.
        allowedIds.add( new Integer( 1330 ) );
        allowedIds.add( new Integer( 1331 ) );
        allowedIds.add( new Integer( 1333 ) );
        allowedIds.add( new Integer( 1334 ) );
        allowedIds.add( new Integer( 1335 ) );
        allowedIds.add( new Integer( 1336 ) );
        allowedIds.add( new Integer( 1337 ) );
        allowedIds.add( new Integer( 1338 ) );
        allowedIds.add( new Integer( 1339 ) );
        allowedIds.add( new Integer( 1340 ) );

        allowedIds.add( new Integer( 1350 ) );
        allowedIds.add( new Integer( 1351 ) );
        allowedIds.add( new Integer( 1352 ) );
        allowedIds.add( new Integer( 1353 ) );

        // 1370 is added, but 1365 to 1369 are not.
        allowedIds.add( new Integer( 1360 ) );
        allowedIds.add( new Integer( 1361 ) );
        allowedIds.add( new Integer( 1362 ) );
        allowedIds.add( new Integer( 1363 ) );
        allowedIds.add( new Integer( 1364 ) );
        allowedIds.add( new Integer( 1370 ) );

        // Last group: only the listed values between 1500 and 1520 are known, so for example 1501,
        // 1502 and 1505 to 1507 make isKnownFunction return false.
        allowedIds.add( new Integer( 1500 ) );
        allowedIds.add( new Integer( 1503 ) );
        allowedIds.add( new Integer( 1504 ) );
        allowedIds.add( new Integer( 1508 ) );
        allowedIds.add( new Integer( 1509 ) );
        allowedIds.add( new Integer( 1510 ) );
        allowedIds.add( new Integer( 1511 ) );
        allowedIds.add( new Integer( 1512 ) );
        allowedIds.add( new Integer( 1513 ) );
        allowedIds.add( new Integer( 1515 ) );
        allowedIds.add( new Integer( 1520 ) );
    }

    /**
     * {@inheritDoc}
     *
     * Only a parameter count of zero is accepted.
     */
    @Override
    public boolean acceptsParameterCount( final int params ) {
        // Any other count, whether 1, 2 or negative, is rejected, so even a single argument fails
        // this check.
        return params == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKnownFunction( final int id ) {
        // Boxes id so List.contains can match it against the stored values by Integer.equals; each
        // call allocates an Integer and scans from the start of the list. Example: 1000 gives
        // true, while 999 and 1521 give false.
        return allowedIds.contains( new Integer( id ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFunctionRestricted( final int id ) {
        // No function is restricted under this profile; the answer ignores id, even for IDs that
        // isKnownFunction rejects.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // The display name is looked up from the message bundle by key rather than hard coded; the
        // NON-NLS marker tells Eclipse's string externalization check that the key literal is not
        // meant for translation.
        return Msg.getMsg( "FormulaUserFunction" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisibleToUser() {
        // Fixed to true, so this profile is never hidden from users.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCacheable() {
        // Fixed to true; there is no per-instance setting that could change it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStateless() {
        // Fixed to true; the class keeps no instance fields at all, only the static ID list.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorCode getErrorCode( final FormulaProfile.ElementKind element ) {
        // Loops are the only element kind whose error code comes from the base profile. Putting
        // the constant first in the comparison also means a null element does not throw here; it
        // simply falls through.
        if( FormulaProfile.ElementKind.Loop == element ) {
            return super.getErrorCode( element );
        }
        // Every other element kind, null included, gets FeatureForbiddenUseInject.
        return ErrorCode.FeatureForbiddenUseInject;
    }

}
