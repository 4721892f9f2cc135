package com.raldanor.parser.upload;

public interface UploadListener {

  /**
   * Cumulative count of bytes sent so far.
   */
  void bytesSent(long totalBytes);
}
