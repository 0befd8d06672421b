/*
 * Serves decrypted bytes from a local file named by a "dnp" URI, using a native decryption handle
 * from DrmBridge. open resolves a client id and a time-zone offset, obtains the handle, and reads
 * and checks a segment table. From that table it works out the payload size and seeks to the
 * requested position past the segment start. read decrypts each chunk at its offset within the
 * payload, and close releases the handle and the file. Each failure is raised as a DnpException
 * that carries a numeric error code.
 */
package app.abr;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class DnpDataSource extends BaseDataSource {
   private final LoaderOptions config;
   /**
    * Pairs of (timestamp of a table entry relative to the first, byte offset of the entry before
    * it), filled in by open.
    */
   private final List<Pair<Long, Long>> segmentRanges;
   private Uri uri;
   private RandomAccessFile file;
   private long totalSize;
   private long bytesRemaining;
   /**
    * File offset where the payload begins; payload positions are relative to it for both seeking
    * and decryption.
    */
   private long segmentStart;
   /**
    * Zero means no native handle is held.
    */
   private long decryptHandle;
   /**
    * These scratch buffers are reused across reads and only ever grow.
    */
   private byte[] encryptedBuffer;
   private byte[] decryptedBuffer;
   private boolean opened;

   public DnpDataSource(LoaderOptions config) {
      super(true);
      this.config = config;
      this.decryptHandle = 0L;
      this.segmentRanges = new ArrayList();
      this.encryptedBuffer = new byte[0];
      this.decryptedBuffer = new byte[0];
      // Stays -1 until open has read the segment table.
      this.totalSize = -1L;
   }

   @Override
   public Uri getUri() {
      return this.uri;
   }

   @Override
   public long open(DataSpec dataSpec) throws DnpException {
      try {
         String clientId = dataSpec.uri.getQueryParameter("clientid");
         String timeZoneStr = dataSpec.uri.getQueryParameter("timezone");
         // The "clientid" query parameter takes precedence, with the configured value as the
         // fallback; if both are missing, open fails with -1200000.
         if (clientId == null) {
            if (TextUtils.isEmpty(this.config.customConfiguration3)) {
               throw new DnpException(new IOException("ClientID MUST not be null."), -1200000L);
            }

            clientId = this.config.customConfiguration3;
         }

         int timeZoneHours;
         if (timeZoneStr == null) {
            timeZoneHours = this.config.customConfiguration2;
         } else {
            try {
               timeZoneHours = Integer.parseInt(timeZoneStr);
            } catch (Exception e) {
               Logger.warn("DnpDataSource", "failed to read time zone: " + timeZoneStr);
               // A time zone that cannot be parsed is treated as +9 hours, the same as an
               // out-of-range value.
               timeZoneHours = 9;
            }
         }

         // out-of-range offsets fall back to +9 hours
         if (timeZoneHours < -12 || timeZoneHours > 12) {
            timeZoneHours = 9;
         }

         // The offset is added in seconds, so +9 hours adds 32400 to the current epoch second.
         long expireTimeEpochSeconds = System.currentTimeMillis() / 1000L + (long)timeZoneHours * 60L * 60L;
         this.uri = dataSpec.uri;
         this.decryptHandle = DrmBridge.getLongValue(this.uri.getPath(), clientId, expireTimeEpochSeconds);
         int segmentTableSize = DrmBridge.c(this.decryptHandle);
         if (segmentTableSize <= 0) {
            Logger.error("DnpDataSource", "Segment table size error : " + segmentTableSize);
            if (segmentTableSize == 0) {
               throw new DnpException(new IOException("Segment table size is invalid."), -1210000L);
            } else {
               // A negative size is folded into the code, so -5 gives -1210005.
               throw new DnpException(new IOException("Segment table size is not available : " + segmentTableSize), (long)(segmentTableSize - 1210000));
            }
         } else {
            Logger.debug("DnpDataSource", "Segment table size : " + segmentTableSize);
            byte[] segTable = new byte[segmentTableSize];
            int err = DrmBridge.a(this.decryptHandle, segTable, segmentTableSize);
            if (err < 0) {
               Logger.error("DnpDataSource", "Fail to get segment table : " + err);
               throw new DnpException(new IOException("Fail to get segment table : " + err), (long)(err - 1210000));
            } else {
               this.segmentStart = DrmBridge.b(this.decryptHandle);
               if (this.segmentStart < 0L) {
                  Logger.error("DnpDataSource", "Fail to read segment start offset : " + this.segmentStart);
                  // The negative offset is folded into the code the same way, so -3 gives
                  // -1220003.
                  throw new DnpException(new IOException("Fail to read segment start offset : " + this.segmentStart), this.segmentStart + -1220000L);
               } else {
                  ByteReader dnpDataParser = new ByteReader(segTable, segmentTableSize);
                  long version = dnpDataParser.readUnsignedInt();
                  if (version != 1L) {
                     throw new DnpException(new IOException("Unsupported version : " + version), -1230001L);
                  } else {
                     long duration = dnpDataParser.readUnsignedInt();
                     if (duration == 0L) {
                        throw new DnpException(new IOException("Duration is invalid."), -1230002L);
                     } else {
                        long segmentNumber = dnpDataParser.readUnsignedInt();
                        Logger.debug("DnpDataSource", "Segment number is " + segmentNumber);
                        if (segmentNumber == 0L) {
                           throw new DnpException(new IOException("Segment number is invalid."), -1230003L);
                        } else {
                           long baseTimestamp = 0L;
                           long size = 0L;
                           long lastOffset = 0L;

                           // Offsets are cumulative, so the differences summed into size telescope
                           // to the last offset. For example, entries (5, 0), (7, 10) and (9, 25)
                           // give size 4700 bytes, and record the pairs (2000000, 0) and (4000000,
                           // 1880).
                           for(long i = 0L; i < segmentNumber; ++i) {
                              // timestamps are scaled to microseconds and offsets to 188-byte units
                              long timestampNeutral = dnpDataParser.readUnsignedInt() * 1000000L;
                              long offsetNeutral = dnpDataParser.readUnsignedInt() * 188L;
                              if (i == 0L) {
                                 baseTimestamp = timestampNeutral;
                              }

                              timestampNeutral -= baseTimestamp;
                              if (i > 0L) {
                                 this.segmentRanges.add(Pair.create(timestampNeutral, lastOffset));
                              }

                              size += offsetNeutral - lastOffset;
                              lastOffset = offsetNeutral;
                           }

                           this.totalSize = size;
                           this.file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
                           // The requested position is relative to the payload, so it is shifted
                           // by segmentStart.
                           this.file.seek(dataSpec.position + this.segmentStart);
                           // An unbounded length reads to the end of the payload, so a totalSize
                           // of 4700 at position 1000 leaves 3700 bytes.
                           this.bytesRemaining = dataSpec.length == -1L ? this.totalSize - dataSpec.position : dataSpec.length;
                           if (this.bytesRemaining < 0L) {
                              throw new SourceException(0);
                           } else {
                              // opened gates transferEnded in close, so that close reports the end
                              // only for a transfer that was started.
                              this.opened = true;
                              transferStarted(dataSpec);
                              return this.bytesRemaining;
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (DnpException e) {
         throw e;
      } catch (IOException e) {
         // Other I/O failures, such as a missing file, are wrapped with code -1004.
         throw new DnpException(e, -1004L);
      }
   }

   @Override
   public void close() throws DnpException {
      this.uri = null;
      // The handle is zeroed after release, so a second close does not free it again.
      if (this.decryptHandle != 0L) {
         DrmBridge.a(this.decryptHandle);
         this.decryptHandle = 0L;
      }

      try {
         if (this.file != null) {
            this.file.length();
            this.file.close();
         }
      } catch (IOException e) {
         throw new DnpException(e, -1004L);
      } finally {
         this.file = null;
         // This runs even when closing the file fails, so the transfer is still reported as ended.
         if (this.opened) {
            this.opened = false;
            transferEnded();
         }

      }

   }

   @Override
   public int read(byte[] buffer, int offset, int readLength) throws DnpException {
      if (readLength == 0) {
         return 0;
      } else if (this.bytesRemaining == 0L) {
         // A return of -1 signals the end of the requested range.
         return -1;
      } else {
         int bytesRead;
         long filePointer;
         try {
            long fileLength = this.file.length();
            filePointer = this.file.getFilePointer();
            // A file shorter than the read is only logged, and the read still goes ahead.
            if (fileLength < filePointer + (long)readLength) {
               Logger.debug("DnpDataSource", "DNP download is not complete.");
            }

            // The buffers are sized to the whole caller buffer, not to readLength, so they can
            // hold any read from the same caller array.
            if (this.encryptedBuffer.length < buffer.length) {
               this.encryptedBuffer = new byte[buffer.length];
               this.decryptedBuffer = new byte[buffer.length];
            }

            // The read is capped at bytesRemaining, so it never goes past the end of the range.
            bytesRead = this.file.read(this.encryptedBuffer, 0, (int)Math.min(this.bytesRemaining, (long)readLength));
         } catch (IOException e) {
            throw new DnpException(e, -1004L);
         }

         // A read of -1 or 0 from the file skips decryption and is returned unchanged.
         if (bytesRead > 0) {
            // The decrypt offset is the read's position in the payload: a file pointer of 700 past
            // segmentStart gives 700.
            int result = DrmBridge.a(this.decryptHandle, filePointer - this.segmentStart, this.encryptedBuffer, bytesRead, this.decryptedBuffer, bytesRead);
            if (result < 0) {
               // A negative native result is folded into the code, so -7 gives -1240007.
               throw new DnpException(new IOException("Fail to decrypt remaining=" + this.bytesRemaining + ", err=" + result), (long)(result - 1240000));
            }

            // The decryptor must return exactly as many bytes as were read, or the copy below
            // would hand back partial data.
            if (result != bytesRead) {
               throw new DnpException(new IOException("Fail to decrypt expected=" + bytesRead + ", result=" + result), -1240000L);
            }

            System.arraycopy(this.decryptedBuffer, 0, buffer, offset, bytesRead);
            this.bytesRemaining -= (long)bytesRead;
            bytesTransferred(bytesRead);
         }

         return bytesRead;
      }
   }

   public static class DnpDataSourceFactory implements DataSourceFactoryRegistry.DataSourceFactory {
      private final LoaderOptions config;

      public DnpDataSourceFactory(LoaderOptions config) {
         this.config = config;
      }

      @Override
      public boolean supports(DataSpec spec) {
         // Both the configured vendor value and the "dnp" URI scheme must match.
         return VendorConfig.vendor == VendorType.OKSUSU && "dnp".equals(spec.uri.getScheme());
      }

      @Override
      public DataSource createDataSource() {
         return new DnpDataSource(this.config);
      }
   }

   public static class DnpException extends IOException {
      /**
       * The numeric code built by open, read or close, or by the wrapping of a plain IOException.
       */
      public final long errorCode;

      public DnpException(IOException cause, long errorCode) {
         super(cause);
         this.errorCode = errorCode;
      }
   }
}
