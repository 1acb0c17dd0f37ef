/*
 * Static helpers for package lookup, string emptiness and removing a per-user cache directory on
 * external storage. clearAppCache builds the path <external
 * root>/Android/Data/Data/<package>/<userName>/<algorithm><keyLen>. It hands that path to
 * deleteFile, which empties it recursively through deleteDirectoryContents and then deletes the
 * directory itself. When external storage is not mounted, nothing is deleted.
 */
package quatetix.saas.mobileshield.sdk.postinfo.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * Returns null unless the external storage state equals MEDIA_MOUNTED.
     */
    private static String getExternalStorageRoot() {
        File externalStorageDir = null;
        boolean mounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (mounted) {
            externalStorageDir = Environment.getExternalStorageDirectory();
        }

        String externalStorageRoot = null;
        if (null != externalStorageDir) {
            externalStorageRoot = externalStorageDir.getAbsolutePath();
        }

        return externalStorageRoot;
    }

    /**
     * 此函数用于获取调用者的包名
     *
     * @param context Android的上下文对象
     * @return 当前应用的包名
     */
    public static String getAppPackageName(Context context) {
        // Returned when context is null, the package name is null, or the package cannot be found.
        String appPkgName = "NoPackageName";

        // do { } while (false) lets each failed check break straight to the single return.
        do {
            if (null == context) {
                break;
            }

            String pkgName = context.getPackageName();
            if (null == pkgName) {
                break;
            }

            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (null == packageInfo) {
                break;
            }

            appPkgName = packageInfo.packageName;
        } while (false);

        return appPkgName;
    }

    /**
     * 此函数用户清除用户应用程序缓存
     */
    public static synchronized void clearAppCache(Context context,
            String userName, String algorithm, int keyLen) {
        // The method is synchronized on the StorageUtils class, so concurrent clears run one after
        // another.
        String externalRoot = getExternalStorageRoot();
        if (null == externalRoot) {
            return;
        }

        StringBuilder retBuilder = new StringBuilder();
        retBuilder.append(externalRoot).append(File.separator)
                .append("Android").append(File.separator).append("Data")
                .append(File.separator);

        retBuilder.append("Data").append(File.separator);
        retBuilder
                .append(StorageUtils.getAppPackageName(context));

        String cachePath = retBuilder.toString();
        // Example: userName "u1", algorithm "RSA", keyLen 2048 gives .../<package>/u1/RSA2048.
        StorageUtils.deleteFile(cachePath + File.separator + userName
                + File.separator + algorithm + keyLen);
    }

    /**
     * True for null or ""; a whitespace-only string counts as non-empty.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Contents are removed first because File.delete removes only empty directories; exceptions
     * are printed, not thrown.
     */
    private static void deleteFile(String file) {
        try {
            deleteDirectoryContents(file);
            File filePath = new File(file.toString());
            filePath.delete();
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    private static boolean deleteDirectoryContents(String filepath) {
        File dirFile = new File(filepath);
        // A missing path or a plain file leaves nothing to empty and returns false.
        if (!dirFile.exists()) {
            return false;
        }
        if (!dirFile.isDirectory()) {
            return false;
        }
        boolean flag = false;
        String[] pathStr = dirFile.list();
        File pathFile;
        for (String path : pathStr) {
            if (filepath.endsWith(File.separator)) {
                pathFile = new File(filepath + path);
            } else {
                pathFile = new File(filepath + File.separator + path);
            }

            // Files are deleted directly; subdirectories are emptied recursively and then removed
            // through deleteFile.
            if (pathFile.isFile()) {
                pathFile.delete();
            }
            if (pathFile.isDirectory()) {
                deleteDirectoryContents(filepath + "/" + path);
                deleteFile(filepath + "/" + path);
                flag = true;
            }
        }
        // True only if at least one subdirectory was met; deleteFile ignores this result.
        return flag;
    }

}
