/*
 * Restricts formulas checked under the "ProfilePrompt" registry entry: ProfileChecker asks these
 * rule methods about each element and throws a FormulaException when one returns false. Function
 * calls are looked up in a static whitelist of integer codes, field references pass only with type
 * 16, and variables pass only with scope 0. Loops, UDF calls and user function calls are refused
 * in every case. The whitelist is built once in the static initializer and only read afterwards,
 * so every instance shares it.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile for prompt formulas. Only a fixed set of functions, prompt fields and
 * variables of scope 0 are allowed.
 */
public class PromptProfile extends AbstractProfile
{

    /**
     * Whitelist consulted by isFunctionAllowed; being static, it is the same list for all
     * instances, including the one ProfileRegistry creates, and a duplicate entry would change
     * nothing because only membership is tested.
     */
    private final static List<Integer> allowedCodes = new ArrayList<>();

    /**
     * Runs once when the class is initialised, before any instance exists or static member is
     * read, so isFunctionAllowed never sees a partly built list; any code not added here is
     * rejected.
     */
    static
    {
        // First run covers 1000 to 1009; 1010 is left out, so a call with code 1010 fails and
        // ProfileChecker reports the Function error.
        allowedCodes.add( new Integer( 1000 ) );
        allowedCodes.add( new Integer( 1001 ) );
        allowedCodes.add( new Integer( 1002 ) );
        allowedCodes.add( new Integer( 1003 ) );
        allowedCodes.add( new Integer( 1004 ) );
        allowedCodes.add( new Integer( 1005 ) );
        allowedCodes.add( new Integer( 1006 ) );
        allowedCodes.add( new Integer( 1007 ) );
        allowedCodes.add( new Integer( 1008 ) );
        allowedCodes.add( new Integer( 1009 ) );
        // Run resumes at 1011 and stops at 1014; codes 1015 to 1019 are not listed.
        allowedCodes.add( new Integer( 1011 ) );
        allowedCodes.add( new Integer( 1012 ) );
        allowedCodes.add( new Integer( 1013 ) );
        allowedCodes.add( new Integer( 1014 ) );
        // 1020 through 1044 form one continuous run.
        allowedCodes.add( new Integer( 1020 ) );
        allowedCodes.add( new Integer( 1021 ) );
        allowedCodes.add( new Integer( 1022 ) );
        allowedCodes.add( new Integer( 1023 ) );
        allowedCodes.add( new Integer( 1024 ) );
        allowedCodes.add( new Integer( 1025 ) );
        allowedCodes.add( new Integer( 1026 ) );
        allowedCodes.add( new Integer( 1027 ) );
        allowedCodes.add( new Integer( 1028 ) );
        allowedCodes.add( new Integer( 1029 ) );
        allowedCodes.add( new Integer( 1030 ) );
        allowedCodes.add( new Integer( 1031 ) );
        allowedCodes.add( new Integer( 1032 ) );
        allowedCodes.add( new Integer( 1033 ) );
        allowedCodes.add( new Integer( 1034 ) );
        allowedCodes.add( new Integer( 1035 ) );
        allowedCodes.add( new Integer( 1036 ) );
        allowedCodes.add( new Integer( 1037 ) );
        allowedCodes.add( new Integer( 1038 ) );
        allowedCodes.add( new Integer( 1039 ) );
        allowedCodes.add( new Integer( 1040 ) );
        allowedCodes.add( new Integer( 1041 ) );
        allowedCodes.add( new Integer( 1042 ) );
        allowedCodes.add( new Integer( 1043 ) );
        allowedCodes.add( new Integer( 1044 ) );
        // 1045 to 1049 are skipped; the next run is 1050 to 1062.
        allowedCodes.add( new Integer( 1050 ) );
        allowedCodes.add( new Integer( 1051 ) );
        allowedCodes.add( new Integer( 1052 ) );
        allowedCodes.add( new Integer( 1053 ) );
        allowedCodes.add( new Integer( 1054 ) );
        allowedCodes.add( new Integer( 1055 ) );
        allowedCodes.add( new Integer( 1056 ) );
        allowedCodes.add( new Integer( 1057 ) );
        allowedCodes.add( new Integer( 1058 ) );
        allowedCodes.add( new Integer( 1059 ) );
        allowedCodes.add( new Integer( 1060 ) );
        allowedCodes.add( new Integer( 1061 ) );
        allowedCodes.add( new Integer( 1062 ) );
        // Run of 1070 to 1079, interrupted once by 1530 before continuing at 1080.
        allowedCodes.add( new Integer( 1070 ) );
        allowedCodes.add( new Integer( 1071 ) );
        allowedCodes.add( new Integer( 1072 ) );
        allowedCodes.add( new Integer( 1073 ) );
        allowedCodes.add( new Integer( 1074 ) );
        allowedCodes.add( new Integer( 1075 ) );
        allowedCodes.add( new Integer( 1076 ) );
        allowedCodes.add( new Integer( 1077 ) );
        allowedCodes.add( new Integer( 1078 ) );
        allowedCodes.add( new Integer( 1079 ) );
        // 1530 sits out of numeric order; since isFunctionAllowed only tests membership, its
        // position has no effect on any result.
        allowedCodes.add( new Integer( 1530 ) );
        // 1080 to 1098 continue the run; 1099 is absent.
        allowedCodes.add( new Integer( 1080 ) );
        allowedCodes.add( new Integer( 1081 ) );
        allowedCodes.add( new Integer( 1082 ) );
        allowedCodes.add( new Integer( 1083 ) );
        allowedCodes.add( new Integer( 1084 ) );
        allowedCodes.add( new Integer( 1085 ) );
        allowedCodes.add( new Integer( 1086 ) );
        allowedCodes.add( new Integer( 1087 ) );
        allowedCodes.add( new Integer( 1088 ) );
        allowedCodes.add( new Integer( 1089 ) );
        allowedCodes.add( new Integer( 1090 ) );
        allowedCodes.add( new Integer( 1091 ) );
        allowedCodes.add( new Integer( 1092 ) );
        allowedCodes.add( new Integer( 1093 ) );
        allowedCodes.add( new Integer( 1094 ) );
        allowedCodes.add( new Integer( 1095 ) );
        allowedCodes.add( new Integer( 1096 ) );
        allowedCodes.add( new Integer( 1097 ) );
        allowedCodes.add( new Integer( 1098 ) );
        // 1100 to 1126 form one run; 1127 to 1139 are rejected.
        allowedCodes.add( new Integer( 1100 ) );
        allowedCodes.add( new Integer( 1101 ) );
        allowedCodes.add( new Integer( 1102 ) );
        allowedCodes.add( new Integer( 1103 ) );
        allowedCodes.add( new Integer( 1104 ) );
        allowedCodes.add( new Integer( 1105 ) );
        allowedCodes.add( new Integer( 1106 ) );
        allowedCodes.add( new Integer( 1107 ) );
        allowedCodes.add( new Integer( 1108 ) );
        allowedCodes.add( new Integer( 1109 ) );
        allowedCodes.add( new Integer( 1110 ) );
        allowedCodes.add( new Integer( 1111 ) );
        allowedCodes.add( new Integer( 1112 ) );
        allowedCodes.add( new Integer( 1113 ) );
        allowedCodes.add( new Integer( 1114 ) );
        allowedCodes.add( new Integer( 1115 ) );
        allowedCodes.add( new Integer( 1116 ) );
        allowedCodes.add( new Integer( 1117 ) );
        allowedCodes.add( new Integer( 1118 ) );
        allowedCodes.add( new Integer( 1119 ) );
        allowedCodes.add( new Integer( 1120 ) );
        allowedCodes.add( new Integer( 1121 ) );
        allowedCodes.add( new Integer( 1122 ) );
        allowedCodes.add( new Integer( 1123 ) );
        allowedCodes.add( new Integer( 1124 ) );
        allowedCodes.add( new Integer( 1125 ) );
        allowedCodes.add( new Integer( 1126 ) );
        // 1140 to 1166 form the next run.
        allowedCodes.add( new Integer( 1140 ) );
        allowedCodes.add( new Integer( 1141 ) );
        allowedCodes.add( new Integer( 1142 ) );
        allowedCodes.add( new Integer( 1143 ) );
        allowedCodes.add( new Integer( 1144 ) );
        allowedCodes.add( new Integer( 1145 ) );
        allowedCodes.add( new Integer( 1146 ) );
        allowedCodes.add( new Integer( 1147 ) );
        allowedCodes.add( new Integer( 1148 ) );
        allowedCodes.add( new Integer( 1149 ) );
        allowedCodes.add( new Integer( 1150 ) );
        allowedCodes.add( new Integer( 1151 ) );
        allowedCodes.add( new Integer( 1152 ) );
        allowedCodes.add( new Integer( 1153 ) );
        allowedCodes.add( new Integer( 1154 ) );
        allowedCodes.add( new Integer( 1155 ) );
        allowedCodes.add( new Integer( 1156 ) );
        allowedCodes.add( new Integer( 1157 ) );
        allowedCodes.add( new Integer( 1158 ) );
        allowedCodes.add( new Integer( 1159 ) );
        allowedCodes.add( new Integer( 1160 ) );
        allowedCodes.add( new Integer( 1161 ) );
        allowedCodes.add( new Integer( 1162 ) );
        allowedCodes.add( new Integer( 1163 ) );
        allowedCodes.add( new Integer( 1164 ) );
        allowedCodes.add( new Integer( 1165 ) );
        allowedCodes.add( new Integer( 1166 ) );
        // From here entries are mostly single codes or short runs, such as 1171, 1183, 1190 and
        // 1192, so codes between them, for example 1170, are rejected.
        allowedCodes.add( new Integer( 1171 ) );
        allowedCodes.add( new Integer( 1183 ) );
        allowedCodes.add( new Integer( 1190 ) );
        allowedCodes.add( new Integer( 1192 ) );
        // 1200 to 1202, followed by a jump to 1260.
        allowedCodes.add( new Integer( 1200 ) );
        allowedCodes.add( new Integer( 1201 ) );
        allowedCodes.add( new Integer( 1202 ) );
        // 1260 to 1268 are present; 1269 to 1271 and 1274 are absent, while 1272 and 1273 are
        // listed.
        allowedCodes.add( new Integer( 1260 ) );
        allowedCodes.add( new Integer( 1261 ) );
        allowedCodes.add( new Integer( 1262 ) );
        allowedCodes.add( new Integer( 1263 ) );
        allowedCodes.add( new Integer( 1264 ) );
        allowedCodes.add( new Integer( 1265 ) );
        allowedCodes.add( new Integer( 1266 ) );
        allowedCodes.add( new Integer( 1267 ) );
        allowedCodes.add( new Integer( 1268 ) );
        allowedCodes.add( new Integer( 1272 ) );
        allowedCodes.add( new Integer( 1273 ) );
        // 1275 to 1304 is one continuous run.
        allowedCodes.add( new Integer( 1275 ) );
        allowedCodes.add( new Integer( 1276 ) );
        allowedCodes.add( new Integer( 1277 ) );
        allowedCodes.add( new Integer( 1278 ) );
        allowedCodes.add( new Integer( 1279 ) );
        allowedCodes.add( new Integer( 1280 ) );
        allowedCodes.add( new Integer( 1281 ) );
        allowedCodes.add( new Integer( 1282 ) );
        allowedCodes.add( new Integer( 1283 ) );
        allowedCodes.add( new Integer( 1284 ) );
        allowedCodes.add( new Integer( 1285 ) );
        allowedCodes.add( new Integer( 1286 ) );
        allowedCodes.add( new Integer( 1287 ) );
        allowedCodes.add( new Integer( 1288 ) );
        allowedCodes.add( new Integer( 1289 ) );
        allowedCodes.add( new Integer( 1290 ) );
        allowedCodes.add( new Integer( 1291 ) );
        allowedCodes.add( new Integer( 1292 ) );
        allowedCodes.add( new Integer( 1293 ) );
        allowedCodes.add( new Integer( 1294 ) );
        allowedCodes.add( new Integer( 1295 ) );
        allowedCodes.add( new Integer( 1296 ) );
        allowedCodes.add( new Integer( 1297 ) );
        allowedCodes.add( new Integer( 1298 ) );
        allowedCodes.add( new Integer( 1299 ) );
        allowedCodes.add( new Integer( 1300 ) );
        allowedCodes.add( new Integer( 1301 ) );
        allowedCodes.add( new Integer( 1302 ) );
        allowedCodes.add( new Integer( 1303 ) );
        allowedCodes.add( new Integer( 1304 ) );
        // 1315 to 1317, then 1330 onward with 1332 and 1336 missing.
        allowedCodes.add( new Integer( 1315 ) );
        allowedCodes.add( new Integer( 1316 ) );
        allowedCodes.add( new Integer( 1317 ) );
        allowedCodes.add( new Integer( 1330 ) );
        allowedCodes.add( new Integer( 1331 ) );
        allowedCodes.add( new Integer( 1333 ) );
        allowedCodes.add( new Integer( 1334 ) );
        allowedCodes.add( new Integer( 1335 ) );
        allowedCodes.add( new Integer( 1337 ) );
        allowedCodes.add( new Integer( 1338 ) );
        allowedCodes.add( new Integer( 1339 ) );
        allowedCodes.add( new Integer( 1340 ) );
        // 1350 to 1353 and 1360 to 1364, then 1370.
        allowedCodes.add( new Integer( 1350 ) );
        allowedCodes.add( new Integer( 1351 ) );
        allowedCodes.add( new Integer( 1352 ) );
        allowedCodes.add( new Integer( 1353 ) );
        allowedCodes.add( new Integer( 1360 ) );
        allowedCodes.add( new Integer( 1361 ) );
        allowedCodes.add( new Integer( 1362 ) );
        allowedCodes.add( new Integer( 1363 ) );
        allowedCodes.add( new Integer( 1364 ) );
        allowedCodes.add( new Integer( 1370 ) );
        // Last entries are the isolated codes 1509, 1515 and 1521; a code above 1370 passes only
        // if it is one of these or 1530.
        allowedCodes.add( new Integer( 1509 ) );
        allowedCodes.add( new Integer( 1515 ) );
        allowedCodes.add( new Integer( 1521 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFieldTypeAllowed( int type )
    {
        // only prompt fields
        return type == 16;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFunctionAllowed( int code )
    {
        // Boxes the code and calls ArrayList.contains, which compares through Integer.equals by
        // value, so the new Integer matches a stored one; each call scans the list linearly.
        // Example: code 1005 returns true, while code 1010 returns false and
        // ProfileChecker.checkFunction throws.
        return allowedCodes.contains( new Integer( code ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsLoops()
    {
        // Constant false, so ProfileChecker.checkLoop throws for every LoopNode2 in a prompt
        // formula, whatever its kind.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUdfCall()
    {
        // Constant false: every UDFCall element is rejected with the UDFCall error code.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScopeAllowed( int scope )
    {
        // Only scope 0 passes; any other value, positive or negative, makes checkVariable throw
        // with the Variable error.
        return scope == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName()
    {
        // Localised name that ProfileChecker passes as the last argument of each FormulaException
        // it raises for this profile.
        return Msg.getMsg( "FormulaPrompt" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUserFunctionCall()
    {
        // Constant false, so any UserFunctionCall element is refused with the UserFunctionCall
        // error, regardless of which user function is called.
        return false;
    }
}
