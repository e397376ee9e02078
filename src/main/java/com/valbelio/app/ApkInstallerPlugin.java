/*
 * Opens the Android package installer for an APK that is already saved in the app's own cache
 * directory. The JavaScript path is normalized and resolved to a canonical file. It is then
 * checked against the cache folder before anything is launched. On Android 8 and later, if the app
 * may not install unknown apps, it opens that settings screen instead and resolves with
 * permissionRequired. The caller then has to call install again.
 */
package com.valbelio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    @PluginMethod
    public void install(PluginCall call) {
        try {
            String rawPath = call.getString("path");
            if (rawPath == null || rawPath.isEmpty()) {
                call.reject("Caminho do APK não informado.");
                return;
            }

            Uri parsed = Uri.parse(rawPath);
            // Uri.getPath() is already decoded; only a plain path is decoded here.
            String path = parsed.getScheme() == null ? URLDecoder.decode(rawPath, StandardCharsets.UTF_8.name()) : parsed.getPath();
            if (path == null || path.isEmpty()) {
                call.reject("Caminho do APK inválido: " + rawPath);
                return;
            }

            // The canonical form resolves symlinks and ".." segments, so cache/../files/a.apk is
            // compared by where it really points.
            File file = new File(path).getCanonicalFile();
            File appCache = getContext().getCacheDir().getCanonicalFile();
            // The separator is appended so a sibling folder such as cache2 fails the prefix test.
            // The target must also exist as a regular, readable file.
            if (!file.getPath().startsWith(appCache.getPath() + File.separator) || !file.isFile() || !file.canRead()) {
                call.reject("O arquivo APK baixado não está disponível no cache do app: " + file.getPath());
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(settings);

                JSObject result = new JSObject();
                result.put("permissionRequired", true);
                call.resolve(result);
                return;
            }

            // The authority must match a provider declared for this package. The content URI and
            // the read grant let the installer open a private file.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installer.setDataAndType(uri, "application/vnd.android.package-archive");
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installer.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            getActivity().startActivity(installer);
            call.resolve();
        } catch (Exception error) {
            call.reject("Não foi possível abrir o instalador do Android.", error);
        }
    }
}
