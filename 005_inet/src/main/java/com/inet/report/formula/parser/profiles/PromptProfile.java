/*
 * Restricts formulas for prompting to a fixed set of built-in function codes, variables of scope 0
 * and fields of type 16, and rejects every loop, UDF call and user function call. A
 * ProfileValidator wrapping this profile (ProfileRegistry registers one under "ProfilePrompt")
 * calls one allows* method per AST node and throws a FormulaException when it gets false. The only
 * state is the static code list, filled once during class initialization and only read afterwards.
 * getErrorCode is not overridden, so the error code for each rejected kind comes from BaseProfile.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.MessageBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile for use in prompting.
 *
 */
public class PromptProfile extends BaseProfile {

  /**
   * Whitelist of function codes compared against FunctionNode.getFunctionCode() by allowsFunction;
   * any code absent from it makes ProfileValidator.checkFunction throw with the function's name,
   * even if another profile accepts that code.
   */
  private static final List<Integer> allowedCodes;

  static {
    // Filled in the static initializer, which the JVM runs once before any instance method can be
    // called, so allowsFunction always sees the complete list. The entries are not sorted and
    // contains scans linearly, so insertion order has no effect on results.
    allowedCodes = new ArrayList<Integer>();
    // the function codes allowed in this profile
    allowedCodes.add( new Integer( 1000 ) );
    allowedCodes.add( new Integer( 1001 ) );
    allowedCodes.add( new Integer( 1002 ) );
    allowedCodes.add( new Integer( 1003 ) );
    // 1015 and 1016 are accepted here but are missing from UserFunctionProfile's list, so a
    // formula using them passes this profile and fails that one.
    allowedCodes.add( new Integer( 1015 ) );
    allowedCodes.add( new Integer( 1016 ) );
    allowedCodes.add( new Integer( 1017 ) );
    allowedCodes.add( new Integer( 1018 ) );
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
    // Between 1014 and 1020 only 1015 to 1018 are listed, so 1010 and 1019 are rejected here;
    // UserFunctionProfile has the same two gaps.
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
    // 1530 sits between 1079 and 1080 but, since contains ignores position, it is allowed like any
    // other entry; UserFunctionProfile has no 1530.
    allowedCodes.add( new Integer( 1530 ) );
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
    // 1200 to 1202 are followed directly by 1260, so the codes 1240 to 1253 that
    // UserFunctionProfile partly allows are all rejected under this profile.
    allowedCodes.add( new Integer( 1200 ) );
    allowedCodes.add( new Integer( 1201 ) );
    allowedCodes.add( new Integer( 1202 ) );
    allowedCodes.add( new Integer( 1260 ) );
    allowedCodes.add( new Integer( 1261 ) );
    allowedCodes.add( new Integer( 1262 ) );
    allowedCodes.add( new Integer( 1263 ) );
    allowedCodes.add( new Integer( 1264 ) );
    allowedCodes.add( new Integer( 1265 ) );
    allowedCodes.add( new Integer( 1266 ) );
    allowedCodes.add( new Integer( 1267 ) );
    allowedCodes.add( new Integer( 1268 ) );
    // 1269 to 1271 and 1274 are skipped here, unlike in UserFunctionProfile; a FunctionNode with
    // code 1270 therefore passes that profile but makes checkFunction throw under this one.
    allowedCodes.add( new Integer( 1272 ) );
    allowedCodes.add( new Integer( 1273 ) );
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
    // 1336 is skipped between 1335 and 1337, so it is rejected here although UserFunctionProfile
    // accepts it.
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
    // The list ends with 1509, 1515 and 1521; of these, UserFunctionProfile also accepts 1509 and
    // 1515 but not 1521.
    allowedCodes.add( new Integer( 1509 ) );
    allowedCodes.add( new Integer( 1515 ) );
    allowedCodes.add( new Integer( 1521 ) );
  }

  /**
   * Check if the field type is allowed. Only PromptField are allowed.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFieldType( int fieldType ) {
    // Accepts only type 16, which ProfileValidator.checkFieldRef labels "PROMPT FIELD". Every
    // other type fails: a Field of type 13 is reported as "FORMULA FIELD", and a reference that is
    // neither a Field nor a String keeps the default 14 and is reported as "DATABASE FIELD".
    return fieldType == 16;
  }

  /**
   * Check if the function code is in the list of allowed codes.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFunction( int code ) {
    // new Integer builds a distinct object on each call, but List.contains compares with equals,
    // so the match is on the numeric value: code 1000 is accepted, 1010 is not.
    return allowedCodes.contains( new Integer( code ) );
  }

  /**
   * Loops are not allowed in a profile for prompting.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsLoop() {
    // Constant false, so ProfileValidator.checkLoop throws for every LoopStatement, with the
    // loop's kind name in the message.
    return false;
  }

  /**
   * Function calls are not allowed in a profile for prompting, only inline calls of the build-ins.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUdfCall() {
    // Constant false: ProfileValidator.checkUdfCall throws for every UserFunction node, naming it
    // with the "UserDefinedFunction" message.
    return false;
  }

  /**
   * Only the variable scope 0 is allowed.
   * {@inheritDoc}
   */
  @Override
  public boolean allowsVariableScope( int scope ) {
    // Any scope other than 0 makes ProfileValidator.checkVariable throw, with the "Variables"
    // message as the element name; scope 1, for instance, is rejected.
    return scope == 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProfileName() {
    // Passed as the last argument of every FormulaException the validator creates for this
    // profile, so the error names the profile that rejected the element.
    return MessageBundle.getMsg( "FormulaPrompt" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUserFunctionCall() {
    // Constant false: ProfileValidator.checkUserFunctionCall throws for every UserFunctionCall
    // node.
    return false;
  }
}
