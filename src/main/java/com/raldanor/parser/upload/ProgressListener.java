package com.raldanor.parser.upload;

public interface ProgressListener {

  enum CompletionState {
    DONE, ABORTED
  }
  
  /**
   * Reports the change since the last call, not a running total.
   */
  void progressChanged(int deltaPercent);
  
  void sizeChanged(long newSize);
  
  void progressCompleted(CompletionState state);
}
