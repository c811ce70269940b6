// Stand-in for Firebase's FirebaseInstanceId (firebase-iid; the served client needs Google's push
// server to issue tokens, which can't be reached here). It issues one token per install: a random
// UUID made on first use, kept in memory for the process and in a file in java.io.tmpdir, which
// Android points at the app's own cache directory (getInstance() takes no Context, so that is the
// plain way to reach app-private storage). Should the system clear the cache, a new token is
// issued, as the real service may also do.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Reads or writes the token file on the calling thread; the real call does its work in the
        // background and can fail.
        final String current = token();
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    private synchronized String token() {
        if (token == null) {
            File file = new File(System.getProperty("java.io.tmpdir"), "firebase_iid_token");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                token = reader.readLine();
            } catch (IOException e) {
                // none issued yet
            }
            if (token == null || token.isEmpty()) {
                token = UUID.randomUUID().toString();
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(token);
                } catch (IOException e) {
                    // not kept past this process
                }
            }
        }
        return token;
    }
}
