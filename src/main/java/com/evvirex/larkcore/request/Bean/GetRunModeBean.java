/*
 * The run-mode reply, mapped whole by ToJavaBean: the envelope's code and message, and result as
 * the client's run mode and the application it runs.
 */
package com.evvirex.larkcore.request.Bean;

public class GetRunModeBean {
    private int code;
    private String message;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private String runMode;
        private String appliId;

        public String getRunMode() {
            return runMode;
        }

        public void setRunMode(String runMode) {
            this.runMode = runMode;
        }

        public String getAppliId() {
            return appliId;
        }

        public void setAppliId(String appliId) {
            this.appliId = appliId;
        }
    }
}
