package com.raldanor.parser.upload;

public interface UploadListener {

  /**
   * Count of bytes sent since the last call.
   */
  void bytesSent(long bytes);
}
