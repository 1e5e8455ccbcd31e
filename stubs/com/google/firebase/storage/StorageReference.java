/** Stand-in for Firebase Storage's StorageReference: a file in the local bucket folder; downloads are file reads. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * Like getFile, works synchronously and returns finished Tasks; real downloads are
     * asynchronous and fail with StorageException, not IOException.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (!file.isFile()) {
            return Tasks.forException(new IOException("no such file in the bucket folder: " + file));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException(file + " holds " + file.length()
                    + " bytes, more than the " + maxDownloadSizeBytes + " the caller accepts"));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public FileDownloadTask getFile(File destinationFile) {
        try {
            if (!file.isFile()) {
                throw new IOException("no such file in the bucket folder: " + file);
            }
            Files.copy(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }
}
