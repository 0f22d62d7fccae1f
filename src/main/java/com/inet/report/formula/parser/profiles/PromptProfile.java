/*
 * Defines the restricted formula profile that ProfileRegistry registers under "ProfilePrompt". A
 * formula checked with it may call only functions whose code appears in a fixed static list, may
 * reference only fields of type 16, and may use variables only of scope 0. It may contain no
 * loops, no user-defined-function elements and no user function calls. ProfileChecker asks these
 * predicates for each AST element and, on a false answer, throws a FormulaException carrying
 * BaseProfile's FeatureForbidden code together with the localized name returned by getTypeName.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts the allowed features.
 */
public class PromptProfile extends BaseProfile
{
    /**
     * Holds every permitted function code as boxed Integers. It is static, so all PromptProfile
     * instances share one list, which is filled once during class initialization and not changed
     * by any code in this class afterwards.
     */
    private final static List<Integer> allowedFunctionCodes = new ArrayList<Integer>();

    /**
     * Runs once when the class is initialized, which the language guarantees completes before any
     * instance method can read the list, so isFunctionAllowed never sees a partly filled list.
     */
    static
    {
        // Codes are listed mostly in ascending runs with gaps; a code missing from a run, such as
        // 1010 between 1009 and 1011, is rejected just like any code outside the list.
        allowedFunctionCodes.add( new Integer( 1000 ) );
        allowedFunctionCodes.add( new Integer( 1001 ) );
        allowedFunctionCodes.add( new Integer( 1002 ) );
        allowedFunctionCodes.add( new Integer( 1003 ) );
        allowedFunctionCodes.add( new Integer( 1004 ) );
        allowedFunctionCodes.add( new Integer( 1005 ) );
        allowedFunctionCodes.add( new Integer( 1006 ) );
        allowedFunctionCodes.add( new Integer( 1007 ) );
        allowedFunctionCodes.add( new Integer( 1008 ) );
        allowedFunctionCodes.add( new Integer( 1009 ) );
        allowedFunctionCodes.add( new Integer( 1011 ) );
        allowedFunctionCodes.add( new Integer( 1012 ) );
        allowedFunctionCodes.add( new Integer( 1013 ) );
        allowedFunctionCodes.add( new Integer( 1014 ) );
        // After 1014 the run jumps to 1020, so calls with codes 1015 through 1019 fail
        // checkFunction under this profile.
        allowedFunctionCodes.add( new Integer( 1020 ) );
        allowedFunctionCodes.add( new Integer( 1021 ) );
        allowedFunctionCodes.add( new Integer( 1022 ) );
        allowedFunctionCodes.add( new Integer( 1023 ) );
        allowedFunctionCodes.add( new Integer( 1024 ) );
        allowedFunctionCodes.add( new Integer( 1025 ) );
        allowedFunctionCodes.add( new Integer( 1026 ) );
        allowedFunctionCodes.add( new Integer( 1027 ) );
        allowedFunctionCodes.add( new Integer( 1028 ) );
        allowedFunctionCodes.add( new Integer( 1029 ) );
        allowedFunctionCodes.add( new Integer( 1030 ) );
        allowedFunctionCodes.add( new Integer( 1031 ) );
        allowedFunctionCodes.add( new Integer( 1032 ) );
        allowedFunctionCodes.add( new Integer( 1033 ) );
        allowedFunctionCodes.add( new Integer( 1034 ) );
        allowedFunctionCodes.add( new Integer( 1035 ) );
        allowedFunctionCodes.add( new Integer( 1036 ) );
        allowedFunctionCodes.add( new Integer( 1037 ) );
        allowedFunctionCodes.add( new Integer( 1038 ) );
        allowedFunctionCodes.add( new Integer( 1039 ) );
        allowedFunctionCodes.add( new Integer( 1040 ) );
        allowedFunctionCodes.add( new Integer( 1041 ) );
        allowedFunctionCodes.add( new Integer( 1042 ) );
        allowedFunctionCodes.add( new Integer( 1043 ) );
        allowedFunctionCodes.add( new Integer( 1044 ) );
        // The codes 1045 to 1049 are absent; the next accepted block starts at 1050.
        allowedFunctionCodes.add( new Integer( 1050 ) );
        allowedFunctionCodes.add( new Integer( 1051 ) );
        allowedFunctionCodes.add( new Integer( 1052 ) );
        allowedFunctionCodes.add( new Integer( 1053 ) );
        allowedFunctionCodes.add( new Integer( 1054 ) );
        allowedFunctionCodes.add( new Integer( 1055 ) );
        allowedFunctionCodes.add( new Integer( 1056 ) );
        allowedFunctionCodes.add( new Integer( 1057 ) );
        allowedFunctionCodes.add( new Integer( 1058 ) );
        allowedFunctionCodes.add( new Integer( 1059 ) );
        allowedFunctionCodes.add( new Integer( 1060 ) );
        allowedFunctionCodes.add( new Integer( 1061 ) );
        allowedFunctionCodes.add( new Integer( 1062 ) );
        // This run starts after a gap covering 1063 to 1069.
        allowedFunctionCodes.add( new Integer( 1070 ) );
        allowedFunctionCodes.add( new Integer( 1071 ) );
        allowedFunctionCodes.add( new Integer( 1072 ) );
        allowedFunctionCodes.add( new Integer( 1073 ) );
        allowedFunctionCodes.add( new Integer( 1074 ) );
        allowedFunctionCodes.add( new Integer( 1075 ) );
        allowedFunctionCodes.add( new Integer( 1076 ) );
        allowedFunctionCodes.add( new Integer( 1077 ) );
        allowedFunctionCodes.add( new Integer( 1078 ) );
        allowedFunctionCodes.add( new Integer( 1079 ) );
        // 1530 sits between 1079 and 1080 out of numeric order; its position has no effect because
        // isFunctionAllowed searches the whole list by value.
        allowedFunctionCodes.add( new Integer( 1530 ) );
        allowedFunctionCodes.add( new Integer( 1080 ) );
        allowedFunctionCodes.add( new Integer( 1081 ) );
        allowedFunctionCodes.add( new Integer( 1082 ) );
        allowedFunctionCodes.add( new Integer( 1083 ) );
        allowedFunctionCodes.add( new Integer( 1084 ) );
        allowedFunctionCodes.add( new Integer( 1085 ) );
        allowedFunctionCodes.add( new Integer( 1086 ) );
        allowedFunctionCodes.add( new Integer( 1087 ) );
        allowedFunctionCodes.add( new Integer( 1088 ) );
        allowedFunctionCodes.add( new Integer( 1089 ) );
        allowedFunctionCodes.add( new Integer( 1090 ) );
        allowedFunctionCodes.add( new Integer( 1091 ) );
        allowedFunctionCodes.add( new Integer( 1092 ) );
        allowedFunctionCodes.add( new Integer( 1093 ) );
        allowedFunctionCodes.add( new Integer( 1094 ) );
        allowedFunctionCodes.add( new Integer( 1095 ) );
        allowedFunctionCodes.add( new Integer( 1096 ) );
        allowedFunctionCodes.add( new Integer( 1097 ) );
        allowedFunctionCodes.add( new Integer( 1098 ) );
        // 1099 is not listed, so the run ending at 1098 is followed directly by 1100.
        allowedFunctionCodes.add( new Integer( 1100 ) );
        allowedFunctionCodes.add( new Integer( 1101 ) );
        allowedFunctionCodes.add( new Integer( 1102 ) );
        allowedFunctionCodes.add( new Integer( 1103 ) );
        allowedFunctionCodes.add( new Integer( 1104 ) );
        allowedFunctionCodes.add( new Integer( 1105 ) );
        allowedFunctionCodes.add( new Integer( 1106 ) );
        allowedFunctionCodes.add( new Integer( 1107 ) );
        allowedFunctionCodes.add( new Integer( 1108 ) );
        allowedFunctionCodes.add( new Integer( 1109 ) );
        allowedFunctionCodes.add( new Integer( 1110 ) );
        allowedFunctionCodes.add( new Integer( 1111 ) );
        allowedFunctionCodes.add( new Integer( 1112 ) );
        allowedFunctionCodes.add( new Integer( 1113 ) );
        allowedFunctionCodes.add( new Integer( 1114 ) );
        allowedFunctionCodes.add( new Integer( 1115 ) );
        allowedFunctionCodes.add( new Integer( 1116 ) );
        allowedFunctionCodes.add( new Integer( 1117 ) );
        allowedFunctionCodes.add( new Integer( 1118 ) );
        allowedFunctionCodes.add( new Integer( 1119 ) );
        allowedFunctionCodes.add( new Integer( 1120 ) );
        allowedFunctionCodes.add( new Integer( 1121 ) );
        allowedFunctionCodes.add( new Integer( 1122 ) );
        allowedFunctionCodes.add( new Integer( 1123 ) );
        allowedFunctionCodes.add( new Integer( 1124 ) );
        allowedFunctionCodes.add( new Integer( 1125 ) );
        allowedFunctionCodes.add( new Integer( 1126 ) );
        // Nothing from 1127 to 1139 is listed.
        allowedFunctionCodes.add( new Integer( 1140 ) );
        allowedFunctionCodes.add( new Integer( 1141 ) );
        allowedFunctionCodes.add( new Integer( 1142 ) );
        allowedFunctionCodes.add( new Integer( 1143 ) );
        allowedFunctionCodes.add( new Integer( 1144 ) );
        allowedFunctionCodes.add( new Integer( 1145 ) );
        allowedFunctionCodes.add( new Integer( 1146 ) );
        allowedFunctionCodes.add( new Integer( 1147 ) );
        allowedFunctionCodes.add( new Integer( 1148 ) );
        allowedFunctionCodes.add( new Integer( 1149 ) );
        allowedFunctionCodes.add( new Integer( 1150 ) );
        allowedFunctionCodes.add( new Integer( 1151 ) );
        allowedFunctionCodes.add( new Integer( 1152 ) );
        allowedFunctionCodes.add( new Integer( 1153 ) );
        allowedFunctionCodes.add( new Integer( 1154 ) );
        allowedFunctionCodes.add( new Integer( 1155 ) );
        allowedFunctionCodes.add( new Integer( 1156 ) );
        allowedFunctionCodes.add( new Integer( 1157 ) );
        allowedFunctionCodes.add( new Integer( 1158 ) );
        allowedFunctionCodes.add( new Integer( 1159 ) );
        allowedFunctionCodes.add( new Integer( 1160 ) );
        allowedFunctionCodes.add( new Integer( 1161 ) );
        allowedFunctionCodes.add( new Integer( 1162 ) );
        allowedFunctionCodes.add( new Integer( 1163 ) );
        allowedFunctionCodes.add( new Integer( 1164 ) );
        allowedFunctionCodes.add( new Integer( 1165 ) );
        allowedFunctionCodes.add( new Integer( 1166 ) );
        // From here the entries become sparse: 1171, 1183, 1190 and 1192 are single codes, and the
        // codes between them are rejected.
        allowedFunctionCodes.add( new Integer( 1171 ) );
        allowedFunctionCodes.add( new Integer( 1183 ) );
        allowedFunctionCodes.add( new Integer( 1190 ) );
        allowedFunctionCodes.add( new Integer( 1192 ) );
        allowedFunctionCodes.add( new Integer( 1200 ) );
        allowedFunctionCodes.add( new Integer( 1201 ) );
        allowedFunctionCodes.add( new Integer( 1202 ) );
        // Another run starts at 1260; 1269 to 1271 and 1274 are missing from it, so those codes
        // are refused.
        allowedFunctionCodes.add( new Integer( 1260 ) );
        allowedFunctionCodes.add( new Integer( 1261 ) );
        allowedFunctionCodes.add( new Integer( 1262 ) );
        allowedFunctionCodes.add( new Integer( 1263 ) );
        allowedFunctionCodes.add( new Integer( 1264 ) );
        allowedFunctionCodes.add( new Integer( 1265 ) );
        allowedFunctionCodes.add( new Integer( 1266 ) );
        allowedFunctionCodes.add( new Integer( 1267 ) );
        allowedFunctionCodes.add( new Integer( 1268 ) );
        allowedFunctionCodes.add( new Integer( 1272 ) );
        allowedFunctionCodes.add( new Integer( 1273 ) );
        allowedFunctionCodes.add( new Integer( 1275 ) );
        allowedFunctionCodes.add( new Integer( 1276 ) );
        allowedFunctionCodes.add( new Integer( 1277 ) );
        allowedFunctionCodes.add( new Integer( 1278 ) );
        allowedFunctionCodes.add( new Integer( 1279 ) );
        allowedFunctionCodes.add( new Integer( 1280 ) );
        allowedFunctionCodes.add( new Integer( 1281 ) );
        allowedFunctionCodes.add( new Integer( 1282 ) );
        allowedFunctionCodes.add( new Integer( 1283 ) );
        allowedFunctionCodes.add( new Integer( 1284 ) );
        allowedFunctionCodes.add( new Integer( 1285 ) );
        allowedFunctionCodes.add( new Integer( 1286 ) );
        allowedFunctionCodes.add( new Integer( 1287 ) );
        allowedFunctionCodes.add( new Integer( 1288 ) );
        allowedFunctionCodes.add( new Integer( 1289 ) );
        allowedFunctionCodes.add( new Integer( 1290 ) );
        allowedFunctionCodes.add( new Integer( 1291 ) );
        allowedFunctionCodes.add( new Integer( 1292 ) );
        allowedFunctionCodes.add( new Integer( 1293 ) );
        allowedFunctionCodes.add( new Integer( 1294 ) );
        allowedFunctionCodes.add( new Integer( 1295 ) );
        allowedFunctionCodes.add( new Integer( 1296 ) );
        allowedFunctionCodes.add( new Integer( 1297 ) );
        allowedFunctionCodes.add( new Integer( 1298 ) );
        allowedFunctionCodes.add( new Integer( 1299 ) );
        allowedFunctionCodes.add( new Integer( 1300 ) );
        allowedFunctionCodes.add( new Integer( 1301 ) );
        allowedFunctionCodes.add( new Integer( 1302 ) );
        allowedFunctionCodes.add( new Integer( 1303 ) );
        allowedFunctionCodes.add( new Integer( 1304 ) );
        // 1305 to 1314 are skipped before this short run of three codes.
        allowedFunctionCodes.add( new Integer( 1315 ) );
        allowedFunctionCodes.add( new Integer( 1316 ) );
        allowedFunctionCodes.add( new Integer( 1317 ) );
        allowedFunctionCodes.add( new Integer( 1330 ) );
        allowedFunctionCodes.add( new Integer( 1331 ) );
        // 1332 and 1336 are left out of this stretch, so they are rejected while their neighbours
        // pass.
        allowedFunctionCodes.add( new Integer( 1333 ) );
        allowedFunctionCodes.add( new Integer( 1334 ) );
        allowedFunctionCodes.add( new Integer( 1335 ) );
        allowedFunctionCodes.add( new Integer( 1337 ) );
        allowedFunctionCodes.add( new Integer( 1338 ) );
        allowedFunctionCodes.add( new Integer( 1339 ) );
        allowedFunctionCodes.add( new Integer( 1340 ) );
        allowedFunctionCodes.add( new Integer( 1350 ) );
        allowedFunctionCodes.add( new Integer( 1351 ) );
        allowedFunctionCodes.add( new Integer( 1352 ) );
        allowedFunctionCodes.add( new Integer( 1353 ) );
        // 1354 to 1359 are absent before this run of five codes, which ends at 1364.
        allowedFunctionCodes.add( new Integer( 1360 ) );
        allowedFunctionCodes.add( new Integer( 1361 ) );
        allowedFunctionCodes.add( new Integer( 1362 ) );
        allowedFunctionCodes.add( new Integer( 1363 ) );
        allowedFunctionCodes.add( new Integer( 1364 ) );
        allowedFunctionCodes.add( new Integer( 1370 ) );
        // The last three entries are isolated codes above 1500; like every entry, they are matched
        // only by exact value.
        allowedFunctionCodes.add( new Integer( 1509 ) );
        allowedFunctionCodes.add( new Integer( 1515 ) );
        allowedFunctionCodes.add( new Integer( 1521 ) );

    }

    /**
     * ProfileChecker passes the type from Field.getType(), from ReportContext.getFieldType for a
     * field name, or 14 when the reference is neither. Example: a reference resolving to type 14
     * returns false here, and ProfileChecker reports it with the label DATABASE FIELD, since 14
     * has no case of its own in its switch.
     */
    @Override
    public boolean isFieldTypeAllowed( int fieldType )
    {
        // only prompt fields
        return fieldType == 16;
    }

    /**
     * Example: isFunctionAllowed(1005) boxes the argument, contains compares by equals and finds
     * the stored 1005, so it returns true. isFunctionAllowed(1010) scans the whole list without a
     * match and returns false, after which ProfileChecker throws with the function's name and this
     * profile's type name.
     */
    @Override
    public boolean isFunctionAllowed( int functionCode )
    {
        // contains performs a linear scan with Integer.equals, so the cost grows with the list's
        // size, and the identity of the boxed objects does not matter.
        return allowedFunctionCodes.contains( new Integer( functionCode ) );
    }

    /**
     * Always false, so ProfileChecker.checkLoop throws for every RowHeaderElement it is given
     * under this profile, using the element's type string in the message.
     */
    @Override
    public boolean isLoopAllowed()
    {
        return false;
    }

    /**
     * Always false: each UserFunction2 element makes checkUdfCall throw with the localized
     * "UserDefinedFunction" text.
     */
    @Override
    public boolean isUdfCallAllowed()
    {
        return false;
    }

    /**
     * Only the scope value 0 passes; any other value makes checkVariable throw with the localized
     * "Variables" text in the message.
     */
    @Override
    public boolean isScopeAllowed( int scope )
    {
        return scope == 0;
    }

    /**
     * ProfileChecker uses this only when building the FormulaException message, as the name of the
     * profile that forbade the element.
     */
    @Override
    public String getTypeName()
    {
        return Msg.getMsg( "FormulaPrompt" );
    }

    /**
     * Always false, so any UserFunctionCall fails checkUserFunctionCall, independently of
     * isUdfCallAllowed, which governs UserFunction2 elements.
     */
    @Override
    public boolean isUserFunctionCallAllowed()
    {
        return false;
    }

}
