/*
 * Installs a downloaded app package from React Native and checks or requests the Android
 * permissions that installing and file access need. installApk first checks the file exists and
 * may copy it into the cache directory. It then builds a Uri through UpdateFileProvider and hands
 * an install intent to the system. The permission methods only report or open settings pages, and
 * their promises resolve before the user acts there. calculateFileHash lets the JavaScript side
 * compare a file's SHA-256 digest with an expected value, for example before calling installApk.
 */
package org.jitsi.meet.sdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Registered under NAME, so JavaScript reaches these methods through that name, and each method
 * reports through its Promise.
 */
@ReactModule(name = UpdateModule.NAME)
public class UpdateModule extends ReactContextBaseJavaModule {
    public static final String NAME = "UpdateModule";
    private static final String TAG = NAME;
    private static final int REQUEST_INSTALL_PERMISSION = 1001;
    private Promise pendingPromise;

    public UpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void installApk(String path, Promise promise) {
        // Errors thrown inside this try, such as a null activity, a missing file or a failed copy,
        // all go to the outer catch. That catch rejects with INSTALL_ERROR and a message prefixed
        // by the install-failure text.
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                throw new Exception("Activity is null");
            }

            // 检查文件是否存在
            File apkFile = new File(path);
            // A missing file is thrown, not rejected here, so the outer catch rejects with the
            // prefixed message plus the not-found text.
            if (!apkFile.exists()) {
                Log.e(TAG, "APK文件不存在: " + path);
                throw new Exception("APK文件不存在");
            }

            // 记录文件信息
            Log.d(TAG, "准备安装APK: " + path);
            Log.d(TAG, "文件大小: " + apkFile.length() + " 字节");
            Log.d(TAG, "文件可读: " + apkFile.canRead());
            Log.d(TAG, "文件可执行: " + apkFile.canExecute());
            Log.d(TAG, "文件可写: " + apkFile.canWrite());
            
            // 记录设备信息
            String manufacturer = Build.MANUFACTURER;
            Log.d(TAG, "设备制造商: " + manufacturer);
            Log.d(TAG, "Android版本: " + Build.VERSION.SDK_INT);
            Log.d(TAG, "设备型号: " + Build.MODEL);

            // 检查文件是否在应用私有目录中
            if (path.contains("files") || path.contains("Documents") || path.contains("document")) {
                Log.d(TAG, "检测到应用私有目录中的文件，复制到缓存目录");
                
                // 创建目标文件
                File cacheDir = activity.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = activity.getCacheDir();
                }
                
                // The fixed name means each copy replaces the one from the previous call instead
                // of piling up files.
                File targetFile = new File(cacheDir, "update.apk");
                Log.d(TAG, "目标文件路径: " + targetFile.getAbsolutePath());
                
                // 如果目标文件已存在，删除它
                if (targetFile.exists()) {
                    boolean deleted = targetFile.delete();
                    Log.d(TAG, "删除已存在的目标文件: " + deleted);
                }
                
                try {
                    // 复制文件内容
                    copyFile(apkFile, targetFile);
                    Log.d(TAG, "文件复制成功");
                    
                    // 设置文件权限
                    boolean readable = targetFile.setReadable(true, false);
                    Log.d(TAG, "设置文件可读: " + readable);
                    
                    boolean executable = targetFile.setExecutable(true, false);
                    Log.d(TAG, "设置文件可执行: " + executable);
                    
                    // 更新文件路径
                    path = targetFile.getAbsolutePath();
                    apkFile = targetFile;
                    Log.d(TAG, "更新文件路径: " + path);
                } catch (IOException e) {
                    Log.e(TAG, "复制文件失败", e);
                    throw new Exception("复制文件失败: " + e.getMessage());
                }
            }
            
            // 判断设备厂商
            boolean isXiaomi = manufacturer.toLowerCase().contains("xiaomi") || manufacturer.toLowerCase().contains("redmi");
            boolean isHuawei = manufacturer.toLowerCase().contains("huawei") || manufacturer.toLowerCase().contains("honor");
            
            // 直接进行安装，不检查签名
            Log.d(TAG, "跳过安装权限检查，直接进入安装流程");
            
            // 记录设备类型
            if (isXiaomi) {
                Log.d(TAG, "小米设备");
            } else if (isHuawei) {
                Log.d(TAG, "华为设备");
            } else {
                Log.d(TAG, "其他设备: " + manufacturer.toLowerCase());
            }
            
            // 使用Intent.ACTION_VIEW直接启动安装
            Intent intent = new Intent(Intent.ACTION_VIEW);
            
            // 使用FileProvider获取文件uri
            Uri uri = UpdateFileProvider.getUriForFile(activity, path);
            Log.d(TAG, "获取到的URI: " + uri);
            
            // 设置Intent数据和类型
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            
            // 添加必要的标志
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            
            // 针对华为/荣耀/OPPO/VIVO设备特别处理
            if (manufacturer.toLowerCase().contains("huawei") || manufacturer.toLowerCase().contains("honor") || 
                manufacturer.toLowerCase().contains("oppo") || manufacturer.toLowerCase().contains("vivo")) {
                Log.d(TAG, "检测到特殊设备: " + manufacturer.toLowerCase() + "，添加额外标志");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // 华为设备确保文件可读
                if (manufacturer.toLowerCase().contains("huawei") || manufacturer.toLowerCase().contains("honor")) {
                    Log.d(TAG, "华为设备特殊处理");
                    if (!apkFile.canRead()) {
                        boolean setReadable = apkFile.setReadable(true, false);
                        Log.d(TAG, "设置文件可读: " + setReadable);
                    }
                }
            }
            
            // 为小米设备特别添加额外标志
            if (isXiaomi) {
                Log.d(TAG, "小米设备特殊处理");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            
            // A null result means no installed activity handles the package MIME type, so control
            // falls through to the rejection below. Resolving true only means the install screen
            // was launched, not that the install finished.
            if (null != intent.resolveActivity(activity.getPackageManager())) {
                Log.d(TAG, "启动安装Intent");
                try {
                    // 启动活动
                    activity.startActivity(intent);
                    Log.d(TAG, "启动系统安装界面成功");
                    
                    promise.resolve(true);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "启动安装Intent失败", e);
                    promise.reject("INSTALL_ERROR", "启动安装Intent失败: " + e.getMessage());
                    return;
                }
            }
            
            Log.e(TAG, "没有应用可以处理安装Intent");
            promise.reject("INSTALL_ERROR", "没有应用可以处理安装Intent");
        } catch (Exception e) {
            Log.e(TAG, "启动安装失败", e);
            promise.reject("INSTALL_ERROR", "启动安装失败: " + e.getMessage());
        }
    }

    /**
     * Opens this app's unknown-sources settings page on Android 8.0 and later and resolves null at
     * once. Callers learn the outcome afterwards with checkInstallPermission.
     */
    @ReactMethod
    public void requestInstallPermission(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERROR", "Activity is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 直接跳转到安装未知应用权限页面
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                
                // startActivity不返回结果，直接完成
                promise.resolve(null);
            } catch (Exception e) {
                Log.e(TAG, "请求安装权限失败", e);
                promise.reject("ERROR", "请求安装权限失败: " + e.getMessage());
            }
        } else {
            // Android 8.0以下版本不需要特殊权限
            promise.resolve(null);
        }
    }

    /**
     * Resolves the current answer from canRequestPackageInstalls on Android 8.0 and later. On
     * older versions it always resolves true, because no per-app setting exists there.
     */
    @ReactMethod
    public void checkInstallPermission(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERROR", "Activity is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            promise.resolve(canInstall);
        } else {
            // Android 8.0以下版本不需要特殊权限
            promise.resolve(true);
        }
    }

    /**
     * Resolves true right away if all-files access is already granted. Otherwise it resolves true
     * as soon as the settings page opens, before the user decides, so callers should confirm with
     * checkManageExternalStoragePermission.
     */
    @ReactMethod
    public void requestManageExternalStorage(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERROR", "Activity is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // 检查是否已经有MANAGE_EXTERNAL_STORAGE权限
                if (Environment.isExternalStorageManager()) {
                    promise.resolve(true);
                    return;
                }
                
                // 请求MANAGE_EXTERNAL_STORAGE权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                
                // 针对不同厂商的设备添加特殊处理
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                // Both manufacturer branches add only NEW_TASK. Other manufacturers start the page
                // with no extra flags.
                if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (manufacturer.contains("oppo") || manufacturer.contains("vivo")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                
                activity.startActivity(intent);
                
                // startActivity不返回结果，直接完成
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "请求文件访问权限失败", e);
                promise.reject("ERROR", "请求文件访问权限失败: " + e.getMessage());
            }
        } else {
            // Android 11以下版本不需要这个权限
            promise.resolve(true);
        }
    }

    /**
     * Needs no activity, unlike the request methods, because it only reads Environment state.
     */
    @ReactMethod
    public void checkManageExternalStoragePermission(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean hasPermission = Environment.isExternalStorageManager();
            promise.resolve(hasPermission);
        } else {
            // Android 11以下版本不需要这个权限
            promise.resolve(true);
        }
    }
    
    /**
     * Reads the whole file into one array sized from file.length() and digests it with SHA-256. It
     * resolves with a 64-character lowercase hex string. A missing path rejects with
     * FILE_NOT_FOUND without reading anything.
     */
    @ReactMethod
    public void calculateFileHash(String filePath, Promise promise) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "File not found: " + filePath);
                return;
            }
            
            // 读取文件内容
            byte[] fileData = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            in.read(fileData);
            in.close();
            
            // 计算SHA-256哈希
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(fileData);
            
            // 转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking turns the signed byte into 0 to 255 before formatting. For example, byte
                // -1 becomes 255 and gives "ff", while byte 10 gives "0a".
                String hex = String.format("%02x", b & 0xff);
                hexString.append(hex);
            }
            
            String hash = hexString.toString();
            Log.d(TAG, "File hash calculated: " + hash + " for file: " + filePath);
            promise.resolve(hash);
        } catch (NoSuchAlgorithmException e) {
            promise.reject("ALGORITHM_ERROR", "SHA-256 algorithm not found", e);
        } catch (IOException e) {
            promise.reject("IO_ERROR", "Error reading file: " + e.getMessage(), e);
        }
    }
    
    /**
     * 复制文件
     */
    private void copyFile(File source, File target) throws IOException {
        if (!target.exists()) {
            target.createNewFile();
        }
        
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输入流失败", e);
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败", e);
                }
            }
        }
    }
}
