/*
 * Restricts formulas inside user functions: function codes must be in a fixed list, variables must
 * have scope 0 and no field reference of any type is accepted, while loops, UDF calls and user
 * function calls are all permitted. ProfileRegistry registers it under "ProfileUserFunction", and
 * the ProfileValidator wrapping it throws a FormulaException whenever one of these allows* methods
 * returns false. The error code for that exception comes from getErrorCode, which maps every kind
 * except Loop to FeatureForbiddenUseInject. The static code list is its only state, built once
 * during class initialization and then only read.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * the profile for used functions.
 *
 */
public class UserFunctionProfile extends BaseProfile {

  /**
   * Whitelist of function codes checked by allowsFunction; a FunctionNode whose code is missing
   * makes ProfileValidator.checkFunction throw, naming the function. It differs from
   * PromptProfile's list: it holds 1222, 1240 to 1251 and 1253 but lacks 1015, 1016, 1521 and
   * 1530.
   */
  private static final List<Integer> allowedCodes;

  static {
    // Created and filled in the static initializer, which completes before any instance method
    // runs, so allowsFunction always sees the full list. List order carries no meaning because
    // contains scans every entry.
    allowedCodes = new ArrayList<Integer>();

    // the function codes allowed in this profile
    allowedCodes.add( new Integer( 1000 ) );
    allowedCodes.add( new Integer( 1001 ) );
    allowedCodes.add( new Integer( 1002 ) );
    allowedCodes.add( new Integer( 1003 ) );
    // After 1003 this list jumps to 1017; 1015 and 1016, which PromptProfile accepts, are absent,
    // so they are rejected inside user functions.
    allowedCodes.add( new Integer( 1017 ) );
    allowedCodes.add( new Integer( 1018 ) );
    allowedCodes.add( new Integer( 1004 ) );
    allowedCodes.add( new Integer( 1005 ) );
    // 1004 and 1005 appear a second time here. contains only asks whether a value is present, so a
    // code listed twice behaves exactly like one listed once.
    allowedCodes.add( new Integer( 1004 ) );
    allowedCodes.add( new Integer( 1005 ) );
    allowedCodes.add( new Integer( 1006 ) );
    allowedCodes.add( new Integer( 1007 ) );
    allowedCodes.add( new Integer( 1008 ) );
    allowedCodes.add( new Integer( 1009 ) );
    allowedCodes.add( new Integer( 1011 ) );
    allowedCodes.add( new Integer( 1012 ) );
    allowedCodes.add( new Integer( 1013 ) );
    allowedCodes.add( new Integer( 1014 ) );
    // 1222 is added out of numeric order, between 1014 and 1020; position does not affect the
    // lookup. PromptProfile has no 1222, so a FunctionNode with this code passes here but fails
    // there.
    allowedCodes.add( new Integer( 1222 ) );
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
    allowedCodes.add( new Integer( 1171 ) );
    allowedCodes.add( new Integer( 1183 ) );
    allowedCodes.add( new Integer( 1190 ) );
    allowedCodes.add( new Integer( 1192 ) );
    allowedCodes.add( new Integer( 1200 ) );
    allowedCodes.add( new Integer( 1201 ) );
    allowedCodes.add( new Integer( 1202 ) );
    // 1240 to 1251 plus 1253 are accepted here while PromptProfile rejects them; 1252 is not in
    // the list, so it is rejected by both.
    allowedCodes.add( new Integer( 1240 ) );
    allowedCodes.add( new Integer( 1241 ) );
    allowedCodes.add( new Integer( 1242 ) );
    allowedCodes.add( new Integer( 1243 ) );
    allowedCodes.add( new Integer( 1244 ) );
    allowedCodes.add( new Integer( 1245 ) );
    allowedCodes.add( new Integer( 1246 ) );
    allowedCodes.add( new Integer( 1247 ) );
    allowedCodes.add( new Integer( 1248 ) );
    allowedCodes.add( new Integer( 1249 ) );
    allowedCodes.add( new Integer( 1250 ) );
    allowedCodes.add( new Integer( 1251 ) );
    allowedCodes.add( new Integer( 1253 ) );
    allowedCodes.add( new Integer( 1260 ) );
    allowedCodes.add( new Integer( 1261 ) );
    allowedCodes.add( new Integer( 1262 ) );
    allowedCodes.add( new Integer( 1263 ) );
    allowedCodes.add( new Integer( 1264 ) );
    allowedCodes.add( new Integer( 1265 ) );
    allowedCodes.add( new Integer( 1266 ) );
    allowedCodes.add( new Integer( 1267 ) );
    allowedCodes.add( new Integer( 1268 ) );
    // 1269 to 1271 and 1274 fill the gaps that PromptProfile leaves, making 1260 to 1304 a
    // continuous accepted range here.
    allowedCodes.add( new Integer( 1269 ) );
    allowedCodes.add( new Integer( 1270 ) );
    allowedCodes.add( new Integer( 1271 ) );
    allowedCodes.add( new Integer( 1272 ) );
    allowedCodes.add( new Integer( 1273 ) );
    allowedCodes.add( new Integer( 1274 ) );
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
    allowedCodes.add( new Integer( 1315 ) );
    allowedCodes.add( new Integer( 1316 ) );
    allowedCodes.add( new Integer( 1317 ) );
    allowedCodes.add( new Integer( 1330 ) );
    allowedCodes.add( new Integer( 1331 ) );
    allowedCodes.add( new Integer( 1333 ) );
    allowedCodes.add( new Integer( 1334 ) );
    allowedCodes.add( new Integer( 1335 ) );
    // 1336 is included here, so 1333 to 1340 is continuous, unlike PromptProfile's list.
    allowedCodes.add( new Integer( 1336 ) );
    allowedCodes.add( new Integer( 1337 ) );
    allowedCodes.add( new Integer( 1338 ) );
    allowedCodes.add( new Integer( 1339 ) );
    allowedCodes.add( new Integer( 1340 ) );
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
    // The 1500-range tail: 1500, 1503, 1504, 1508 to 1513, 1515 and 1520 are accepted; 1501, 1502
    // and 1505 to 1507 are not, nor are PromptProfile's 1521 and 1530.
    allowedCodes.add( new Integer( 1500 ) );
    allowedCodes.add( new Integer( 1503 ) );
    allowedCodes.add( new Integer( 1504 ) );
    allowedCodes.add( new Integer( 1508 ) );
    allowedCodes.add( new Integer( 1509 ) );
    allowedCodes.add( new Integer( 1510 ) );
    allowedCodes.add( new Integer( 1511 ) );
    allowedCodes.add( new Integer( 1512 ) );
    allowedCodes.add( new Integer( 1513 ) );
    allowedCodes.add( new Integer( 1515 ) );
    allowedCodes.add( new Integer( 1520 ) );
  }

  /**
   * Field types is not allowed in user functions.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFieldType( int fieldType ) {
    // Constant false, so ProfileValidator.checkFieldRef throws for every FieldNode, whatever its
    // type. The message still names the kind from the validator's switch: a Field of type 11 shows
    // "SUMMARY FIELD", and a reference that is neither a Field nor a String keeps type 14 and
    // shows "DATABASE FIELD". The error code is FeatureForbiddenUseInject from getErrorCode below.
    return false;
  }

  /**
   * Check if a function is allowed.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFunction( int code ) {
    // Matches by value because List.contains uses Integer.equals, even though new Integer creates
    // a fresh object per call; for instance 1222 returns true, 1015 returns false.
    return allowedCodes.contains( new Integer( code ) );
  }

  /**
   * Loop are allowed in user functions.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsLoop() {
    // Constant true, so ProfileValidator.checkLoop lets every LoopStatement through.
    return true;
  }

  /**
   * a user function can call another function.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUdfCall() {
    // Constant true: ProfileValidator.checkUdfCall accepts every UserFunction node.
    return true;
  }

  /**
   * Only the variable scope 0 is allowed.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsVariableScope( int scope ) {
    // Any scope other than 0 is rejected; ProfileValidator.checkVariable then throws with the
    // "Variables" message and, through getErrorCode, the FeatureForbiddenUseInject code. Scope 0
    // passes.
    return scope == 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProfileName() {
    // Appears as the last argument of each FormulaException that ProfileValidator raises for this
    // profile, telling the user which profile refused the element.
    return MessageBundle.getMsg( "FormulaUserFunction" );
  }

  /**
   * User function calls are allowed.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUserFunctionCall() {
    // Constant true: ProfileValidator.checkUserFunctionCall accepts every UserFunctionCall node.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReportErrorCode getErrorCode( ElementKind kind ) {
    // Only the Loop kind delegates to BaseProfile; Function, Variable, UDFCall, UserFunctionCall
    // and FieldRef all fall through to FeatureForbiddenUseInject.
    if ( kind == ElementKind.Loop ) {
      return super.getErrorCode( kind );
    }
    // Reached for every kind except Loop. Given the allows* methods above, ProfileValidator asks
    // for this code in three cases only: a function code outside the list, a variable scope other
    // than 0, and any field reference.
    return ReportErrorCode.FeatureForbiddenUseInject;
  }
}
