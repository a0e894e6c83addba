// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: the outcome of one call to the server (error code 0 = OK, message, the SQL sent).
package com.valtavel.hextools.Api;

public class SQLQueryResult {

    /** The error code: 0 = OK, -1 = no usable reply, 1 = SQL failed, 2 = unknown procedure, 3 = bad request. */
    public static class ErrorCode {
        private final int code;

        public ErrorCode(int code) {
            this.code = code;
        }

        public int get() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final int sqlErrorCode;
    private final String errMsg;
    private final String query;

    public SQLQueryResult(int errorCode, int sqlErrorCode, String errMsg, String query) {
        this.errorCode = new ErrorCode(errorCode);
        this.sqlErrorCode = sqlErrorCode;
        this.errMsg = errMsg;
        this.query = query;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The database's own error number (0 when the failure was not the database's). */
    public int getSqlErrorCode() {
        return sqlErrorCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /** The SQL text that was sent. */
    public String getQuery() {
        return query;
    }
}
