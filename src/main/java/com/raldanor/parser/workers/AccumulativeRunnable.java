package com.raldanor.parser.workers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A <code>Runnable</code> which manages a set of tasks represented as
 * <code>Runnable</code>s and executes them on the event dispatching thread. All
 * the tasks are passed to the <code>run(List)</code> method and all the tasks
 * are present in the <code>List</code>. It is a "compound" task effectively as
 * one <code>Runnable</code> specifies the desired behavior for about all the
 * tasks of certain kind and including the argument. E.g. if you update a
 * particular <code>JComponent</code> by the argument it is the best practice to
 * update it with the <blockquote> <pre> ... setToolTipText(tooltipText);
 * setName(data);
 * setInitialSelectionValue(value);
 * ...
 * </pre> </blockquote>
 * Here for we benefit on the fact that setting of property whose value equals
 * the current one doesn't generate any events and doesn't call repaint-revalidate.
 *
 * @param <T> represents an argument type
 */
abstract class AccumulativeRunnable<T> implements Runnable {

    private List<T> arguments = null;

    @Override
    public final void run() {
        // -- invoked on EDT --
        run(flush());
    }

    /**
     * Invoked to process the submitted <code>List</code>.
     *
     * @param items a <code>List</code> of arguments.
     */
    protected abstract void run(List<T> items);

    /**
     * Submit tasks to the execution
     *
     * @param items arguments to be passed to the <code>run(List)</code> method
     */
    public final synchronized void add(T... items) {
        boolean isSubmitted = true;
        if (arguments == null) {
            isSubmitted = false;
            arguments = new ArrayList<T>();
        }
        Collections.addAll(arguments, items);
        if (!isSubmitted) {
            submit();
        }
    }

    /**
     * An extension point for subclasses. Subclasses may provide a custom way
     * for submitting this runnable. By default this method just calls
     * <code>SwingUtilities.invokeLater(this)</code>.
     *
     */
    protected void submit() {
        SwingUtilities.invokeLater(this);
    }

    private synchronized final List<T> flush() {
        List<T> list = arguments;
        arguments = null;
        return list;
    }
}
