/*
 * Declares what an uploader offers: sending or offering files, join to wait, cancellation,
 * progress reporting and file-name mapping, with Caching naming the modes a response may request.
 */
package com.raldanor.parser.upload;

import java.io.File;
import java.util.Set;

public interface Uploader {

  enum Caching {
    none, hash, timestamp
  }

  void send(File ... files);

  void offer(File file);

  Set<File> getUploadedFiles();
  
  void join() throws UploaderProblem;
  
  String getSpoolerUri();

  Caching getCaching();
  
  void cancel(boolean mayInterruptIfRunning);
  
  boolean isCancelled();  
  
  void setProgressListener(final ProgressListener progressListener);
  
  String map(File file);  
}
