/*
 * Mutable holder for the result of changePassword: a success flag and a result string, filled
 * through the setters and read back through the getters.
 */
package com.garsadex.ssl;

public class ChangePasswordResult {
    protected boolean isSuccess;
    protected String resultStr;

    public void setSuccess(boolean success){
        isSuccess = success;
    }
    public void setResultStr(String resultStr){
        this.resultStr = resultStr;
    }

    public boolean isSuccess(){
        return isSuccess;
    }

    public String getResultStr(){
        return resultStr;
    }
}
