package cloud.ixvoro.stubs;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's reading of an APK while the package parser checks its signature: Android maps the
 * file into memory through a class that a JVM does not let it reach, so this reads the same
 * bytes from the file, for Robolectric's package manager to parse signed APKs.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {

  @RealObject
  private Object real;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
      long offset, int size) throws Exception {
    FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
    long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    ByteBuffer bytes = ByteBuffer.allocate(size);
    FileChannel file = new FileInputStream(fd).getChannel(); // left open: the fd is the parser's
    while (bytes.hasRemaining()) {
      if (file.read(bytes, start + bytes.position()) < 0) {
        throw new EOFException();
      }
    }
    bytes.flip();
    Method consume = Class.forName("android.util.apk.DataDigester", false,
        real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    consume.invoke(digester, bytes);
  }
}
