/*
 * Server reply to a credentials request: a ResponseSummary plus one string result.
 */
package com.selritia.fleetservices;

public class GetCredentialsResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;

    //Getters y setters para el atributo result
    public String getAppKey() {
        // The accessors named for the app key read and write the result field; no other field
        // holds the key.
        return result;
    }
    public void setAppKey(String result) {
        this.result = result;
    }
    private String result;

    /**
     * Sets both fields directly, and there is no no-argument constructor.
     */
    public GetCredentialsResponse(ResponseSummary responseSummary, String result){
        this.responseSummary = responseSummary;
        this.result=result;
    }

}
