// Stand-in for the device library's HTTP result: status code, answer text and any failure.
package com.lelibrary.androidlelibrary.model;

public class HttpModel {

    private int statusCode;
    private String response;
    private Exception exception;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
