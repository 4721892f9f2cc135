package com.raldanor.parser.upload;

public interface ProgressListener {

  enum CompletionState {
    DONE, ABORTED
  }
  
  /**
   * Reports the percentage of the total size sent so far.
   */
  void progressChanged(int percent);
  
  void sizeChanged(long newSize);
  
  void progressCompleted(CompletionState state);
}
