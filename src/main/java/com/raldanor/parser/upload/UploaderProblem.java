/*
 * An exception that carries an ErrorCode and an optional display title. Its message joins the
 * given text with the cause's message, and a missing title falls back to the code's description.
 */
package com.raldanor.parser.upload;

import com.raldanor.parser.common.StringUtils;

public class UploaderProblem extends Exception {
  
  private static final long serialVersionUID = 7391282412354424203L;

  public enum ErrorCode {
    
    MalformedUrl    ("Incorrect URL Format"),
    IOError         ("I/O Error"),
    ApplicationError("Server Error"),
    SessionExpired  ("Authentication Required"),
    ParseConfigError("XML Parser Configuration Problem"),
    ParseError      ("Server Response is not XML");
    
    private final String description;

    ErrorCode(final String description) {
      this.description = description;
    }
    
    public final String getDescription() {
      return description;
    }
  }
  
  private final ErrorCode errorCode;
  private String title;

  public UploaderProblem(final String message, final Throwable cause, final ErrorCode errorCode) {
    super(findMessage(message, cause), cause);
    this.errorCode = errorCode;
  }

  private static String findMessage(final String message, final Throwable cause) {
    // With a cause whose message is bad token, Parsing result becomes Parsing result, a newline,
    // then bad token; a null cause message appears as the text null.
    return cause == null ? message : message + "\n" + cause.getMessage();
  }

  public UploaderProblem(final String message, final ErrorCode errorCode) {
    this(message, null, errorCode);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public void setTitle(final String title) {
    this.title = title;
  }
  
  public String getTitle() {
    // An untitled problem shows its ErrorCode description, so SessionExpired gives Authentication
    // Required.
    return StringUtils.isVoid(title) ? errorCode.getDescription() : title;
  }

}
