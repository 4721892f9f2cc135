package com.raldanor.parser.protocols;

import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.Uploader;

import java.io.IOException;

/**
 * This objects represent the protocol used to manage the files transfer from
 * RaldaNor to the server.
 */
public enum Protocol {
    /**
     * This protocol is managed by {@link com.raldanor.parser.protocols.HttpUploader}.
     */
    http {
        @Override
        public Uploader create(final ServiceResponse serviceResponse) throws IOException {
            return new HttpUploader(serviceResponse);
        }
    },
    /**
     * This protocol is managed by {@link com.raldanor.parser.protocols.FtpUploader}.
     */
    ftp {
        @Override
        public Uploader create(final ServiceResponse serviceResponse) throws IOException {
            return new FtpUploader(serviceResponse);
        }
    },
    /**
     * This protocol is managed by {@link com.raldanor.parser.protocols.SingleClientFileCatalystUploader}
     * or {@link com.raldanor.parser.protocols.MultiClientFileCatalystUploader}.
     */
    fc {
        @Override
        public Uploader create(final ServiceResponse serviceResponse) throws IOException {
            // A limit of 1 or less, including zero or a negative value, shares one client across
            // all files. A higher limit opens one client per file.
            if (serviceResponse.getMaxParallelThreads() <= 1) {
                return new SingleClientFileCatalystUploader(serviceResponse);
            }
            return new MultiClientFileCatalystUploader(serviceResponse);
        }
    };
    /**
     * Create an uploader which is able to send data managed by the related
     * protocol.
     * 
     * @param serviceResponse
     *            service information useful for upload of results
     * @return an uploader able to send data managed by the related protocol.
     * @throws IOException
     *             if the {@link Uploader} creation fails.
     */
    public abstract Uploader create(ServiceResponse serviceResponse) throws IOException;
}
