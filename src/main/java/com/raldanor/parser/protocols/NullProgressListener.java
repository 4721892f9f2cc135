package com.raldanor.parser.protocols;

import com.raldanor.parser.upload.ProgressListener;

/**
 * A progress listener that ignores every notification.
 */
class NullProgressListener implements ProgressListener {
    /**
     * One stateless instance is shared by every caller.
     */
    private static final ProgressListener LISTENER = new NullProgressListener();

    /**
     * @return a null listener
     */
    static ProgressListener sharedInstance() {
        return LISTENER;
    }

    /**
     * The private constructor forces callers through sharedInstance.
     */
    private NullProgressListener() {

    }

    /** {@inheritDoc}. */
    @Override
    public void progressChanged(final int percent) {
    	//do nothing
    }

    /** {@inheritDoc}. */
    @Override
    public void sizeChanged(final long newSize) {
    	//do nothing
    }

    /** {@inheritDoc}. */
    @Override
    public void progressCompleted(final CompletionState state) {
    	//do nothing
    }

}
