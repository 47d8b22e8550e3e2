// Stands in for the outside Luban image compressor (top.zibin.luban): its compress callback.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
