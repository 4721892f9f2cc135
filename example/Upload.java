/*
 * Uploads the files named on the command line to the endpoint given as the first argument,
 * printing each listener callback as it arrives. The cookie system property is copied into the
 * static IoUtils.cookie first, because ConnectionUtils.open reads it on every connection,
 * including the one UploaderFactory.create makes. The uploader is then created, given a listener,
 * sent the files and joined before the uploaded set and spooler URI are printed. Any
 * UploaderProblem prints its title and message and exits with status 1.
 */
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.upload.ProgressListener;
import com.raldanor.parser.upload.Uploader;
import com.raldanor.parser.upload.UploaderFactory;
import com.raldanor.parser.upload.UploaderProblem;

import java.io.File;

/**
 * Uploads files the way the library's caller does:
 * java -cp target/parser.jar[:stubs/target/parser-stubs.jar] [-Dcookie=VALUE] example/Upload.java ENDPOINT FILE...
 */
public class Upload {

    public static void main(final String[] args) {
        IoUtils.cookie = System.getProperty("cookie");
        // args[0] is the endpoint and is not a file, so "E a b" fills a two-element array with a
        // and b at indices 0 and 1.
        final File[] files = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            files[i - 1] = new File(args[i]);
        }
        try {
            final Uploader uploader = UploaderFactory.create(args[0]);
            uploader.setProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(final int percent) {
                    System.out.println("progress " + percent);
                }

                @Override
                public void sizeChanged(final long newSize) {
                    System.out.println("size " + newSize);
                }

                @Override
                public void progressCompleted(final CompletionState state) {
                    System.out.println("completed " + state);
                }
            });
            uploader.send(files);
            // The results are read only after join, the same send-then-join order that
            // StandIn.upload uses.
            uploader.join();
            System.out.println("uploaded " + uploader.getUploadedFiles());
            System.out.println("spooler " + uploader.getSpoolerUri());
        } catch (final UploaderProblem problem) {
            System.out.println(problem.getTitle() + ": " + problem.getMessage());
            System.exit(1);
        }
    }
}
