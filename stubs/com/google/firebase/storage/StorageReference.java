// Stand-in for Firebase Storage's StorageReference (not served here): a path in the local folder
// of the FirebaseStorage stand-in. putFile copies a file:// Uri's file in, getFile copies out,
// delete removes, list/listAll list the files and sub-folders directly under the path by name.
// Work happens at call time; it is refused (the Task fails) when nobody is signed in, and the
// Tasks complete on the main looper.
package com.google.firebase.storage;

import com.google.firebase.MainLooperTasks;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        StringBuilder b = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(s);
        }
        this.path = b.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> putFile(Uri uri) {
        if (!signedIn()) return refused();
        File target = file();
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return MainLooperTasks.fail(e);
        }
        return MainLooperTasks.succeed(null);
    }

    public Task<Void> getFile(File destination) {
        if (!signedIn()) return refused();
        if (!file().isFile()) return notFound();
        try {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return MainLooperTasks.fail(e);
        }
        return MainLooperTasks.succeed(null);
    }

    public Task<Void> delete() {
        if (!signedIn()) return refused();
        File file = file();
        if (!file.isFile()) return notFound();
        file.delete();
        // the store has no folders of its own: drop those left empty
        File root = FirebaseStorage.folder();
        for (File dir = file.getParentFile(); !dir.equals(root) && dir.delete(); dir = dir.getParentFile()) {
        }
        return MainLooperTasks.succeed(null);
    }

    public Task<ListResult> list(int maxResults) {
        return list(maxResults, null);
    }

    /** pageToken is the last name of the previous page; the page holds the names after it. */
    public Task<ListResult> list(int maxResults, String pageToken) {
        if (!signedIn()) return refused();
        String[] names = file().list();
        if (names == null) names = new String[0];
        Arrays.sort(names);
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        String last = null;
        boolean more = false;
        for (String name : names) {
            if (pageToken != null && name.compareTo(pageToken) <= 0) continue;
            if (items.size() + prefixes.size() == maxResults) {
                more = true;
                break;
            }
            StorageReference ref = child(name);
            (ref.file().isDirectory() ? prefixes : items).add(ref);
            last = name;
        }
        return MainLooperTasks.succeed(new ListResult(items, prefixes, more ? last : null));
    }

    public Task<ListResult> listAll() {
        return list(Integer.MAX_VALUE, null);
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    private static boolean signedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    private static <T> Task<T> refused() {
        return MainLooperTasks.fail(new Exception("User does not have permission to access this object."));
    }

    private <T> Task<T> notFound() {
        return MainLooperTasks.fail(new Exception("Object does not exist at location: " + path));
    }
}
