/*
 * Lists region error cases, each carrying a fixed message given at construction. The description
 * starts null and is filled in later through the protected setter; because each constant is one
 * shared instance, a description set once stays visible to every later user of that constant.
 */
package com.evdenor.manager;

/**
 * Region Exceptions
 * Region Error Code & Message Description
 */
public enum  PIORegionException {

    ERROR_MISSING_CALLBACK("Region Callback missing"),
    ERROR_INVALID_DATA("Region data invalid"),
    ERROR_MANDATORY_PARAMS_MISSING("Mandatory parameters are missing"),
    ERROR_INVALID_CUSTOM_PARAM_COUNT("Custom Parameters should be less than 5"),
    ERROR_EMPTY_REGION_OBJECT("Region object should not be empty"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_INVALID_STRING_LENGTH("Maximum String length allowed is 256");

    private String errorMessage;
    private String errorDescription;

    PIORegionException(String descMessage) {
        this.errorMessage = descMessage;
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    protected void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

}
