/*
 * Records frames as H.264 into an MPEG-4 file using MediaCodec and MediaMuxer. start configures
 * the encoder for planar YUV 4:2:0 input, creates a bitmap of the output size and launches
 * RecordingThread, which sleeps on a condition until notify_ signals it. On each wake the thread
 * asks the presenter to draw into the bitmap and converts it to YUV; pushFrame then queues the
 * frame and calls drainEncoder, which starts the muxer at the first format change and writes the
 * encoded samples. stop sets the exit flag, wakes and joins the thread, then releases the codec,
 * muxer and bitmap.
 */
package cn.com.milania.magnitymx.live;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper for MediaCodec + MediaMuxer to record video.
 */
public class VideoEncoder {

    private final static String VIDEO_MIME_TYPE = "video/avc";

    private MediaCodec mMediaCodec;
    private MediaMuxer mMediaMuxer;

    private MediaCodec.BufferInfo mOutputBufferInfo;

    /**
     * Stays -1 from start until drainEncoder adds the track when the output format arrives.
     */
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private boolean mIsRecording;

    private ILiveContract.IPresenter mPresenter;

    /**
     * Volatile because stop writes it and RecordingThread reads it outside the lock as well as
     * inside.
     */
    private volatile boolean mIsExitThread;
    private Bitmap mBitmap;

    private Lock mLock;
    private Condition mCondition;

    public boolean start(ILiveContract.IPresenter presenter, int width, int height, int bitRate, int fps, int gop) {
        // A recording that is still running is shut down first, so its thread, codec and muxer are
        // released before new ones are created.
        if (mIsRecording) {
            stop();
        }

        // no output file is provided, so writing is never permitted
        File file = null;
        boolean isPermitWrite = false;

        if (isPermitWrite) {
            try {

                MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                // Planar YUV 4:2:0 matches the layout RecordingThread builds: a full luma plane,
                // then the U plane, then the V plane.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
                mMediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
                mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                mMediaCodec.start();
                mMediaMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                LogUtils.e("init media error - " + e.getMessage());
                return false;
            }

            // Reset on every start, because drainEncoder throws if the format change arrives while
            // mMuxerStarted is still true from an earlier run.
            mTrackIndex = -1;
            mMuxerStarted = false;
            mOutputBufferInfo = new MediaCodec.BufferInfo();

            // A fresh lock and condition per recording. notify_ and stop depend on these existing,
            // so they are only usable after a start that got this far.
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();

            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            mPresenter = presenter;

            // Cleared before the thread starts, or the new thread would return at its first check.
            mIsExitThread = false;
            mThread = new RecordingThread();
            mThread.start();

            if (MagApp.mIsInDeveloping) {
                LogUtils.i("start recording");
            }

            mIsRecording = true;
        } else {
            LogUtils.e("Fail to get write permission");
            return false;
        }
        return true;
    }


    public void stop() {
        if (mIsRecording) {
            // Cleared before the thread is stopped, so any pushFrame still running on the
            // recording thread returns at its guard instead of touching the codec.
            mIsRecording = false;

            try {
                if (mThread != null) {
                    // The flag is set and the signal is sent under the lock, so the thread either
                    // sees the flag before awaiting or is woken from await.
                    mLock.lock();
                    mIsExitThread = true;
                    mCondition.signal();
                    mLock.unlock();
                    // The join must finish before the codec is stopped, since the thread may still
                    // be inside pushFrame or drainEncoder.
                    mThread.join();
                }

                if (mMediaCodec != null) {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                    mMediaCodec = null;
                }

                if (mMediaMuxer != null) {
                    mMediaMuxer.stop();
                    mMediaMuxer.release();
                    mMediaMuxer = null;
                }

            } catch (Exception e) {
                LogUtils.e("stop media error - " + e.getMessage());
            }

            // The bitmap is recycled only after the join, because the thread reads its pixels on
            // every frame.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }

            mPresenter = null;

            if (MagApp.mIsInDeveloping) {
                LogUtils.i("stop recording");
            }
        }
    }

    private void pushFrame(byte[] frame) {
        if (!mIsRecording) {
            return;
        }

        try {
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();

            // A timeout of -1 blocks until the codec frees an input buffer, so a stalled encoder
            // holds the recording thread here.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                // The frame must fit the input buffer: for 640x480 it is 640 * 480 * 3 / 2 =
                // 460800 bytes.
                inputBuffer.put(frame, 0, frame.length);
                // The presentation time is in microseconds, taken from the wall clock at queue
                // time.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, frame.length, System.nanoTime() / 1000, 0);
            }

            // Output is drained after every input so encoded buffers are written out and returned
            // to the codec instead of piling up.
            drainEncoder(false);
        } catch (Exception e) {
            LogUtils.e("push media error - " + e.getMessage());
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Wakes the recording thread for one frame. A signal sent while the thread is busy converting
     * has no waiter and is not queued, so that request is dropped.
     */
    public void notify_() {
        mLock.lock();
        mCondition.signal();
        mLock.unlock();
    }

    private void drainEncoder(boolean endOfStream) {
        ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();

        while (true) {
            // Waits up to 10000 microseconds (10 ms) for an output buffer on each pass.
            int encoderStatus = mMediaCodec.dequeueOutputBuffer(mOutputBufferInfo, 10000);
            // With no output ready, a normal drain returns at once; a drain waiting for end of
            // stream keeps polling.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    // break out of while
                    break;
                } else {
                    if (MagApp.mIsInDeveloping) {
                        LogUtils.i("no output available, spinning to await EOS");
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = mMediaCodec.getOutputFormat();

                ByteBuffer sps = newFormat.getByteBuffer("csd-0");
                ByteBuffer pps = newFormat.getByteBuffer("csd-1");

                // now that the output format is known, start the muxer
                mTrackIndex = mMediaMuxer.addTrack(newFormat);
                // The muxer can only start after its track is added, so no sample can be written
                // before the first format change.
                mMediaMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                LogUtils.w("unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (MagApp.mIsInDeveloping) {
                        LogUtils.i("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    }
                    // Zeroing the size skips the write below while still releasing the buffer.
                    mOutputBufferInfo.size = 0;
                }

                if (mOutputBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    ((Buffer) encodedData).position(mOutputBufferInfo.offset);
                    ((Buffer) encodedData).limit(mOutputBufferInfo.offset + mOutputBufferInfo.size);

                    // Shifts each sample's timestamp by 1000000 / 15, which integer division makes
                    // 66666 microseconds.
                    mOutputBufferInfo.presentationTimeUs += (1000000 / 15);

                    mMediaMuxer.writeSampleData(mTrackIndex, encodedData, mOutputBufferInfo);
                }

                // Every dequeued buffer is handed back, written or not, or the codec would run out
                // of output buffers.
                mMediaCodec.releaseOutputBuffer(encoderStatus, false);

                // Checked after the release so the final buffer is also returned before the loop
                // exits.
                if ((mOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        LogUtils.w("reached end of stream unexpectedly");
                    } else {
                        if (MagApp.mIsInDeveloping) {
                            LogUtils.i("end of stream reached");
                        }
                    }
                    break;      // out of while
                }
            }
        }
    }

    private class RecordingThread extends Thread {
        @Override
        public void run() {

            // One luma byte per pixel plus a quarter-size U and V plane each: a 4x2 bitmap needs 8
            // + 2 + 2 = 12 bytes, which is 4 * 2 * 3 / 2.
            int yuvLen = mBitmap.getWidth() * mBitmap.getHeight() * 3 / 2;
            byte[] yuv = new byte[yuvLen];
            // Sets chroma to the neutral 128 and the luma plane to a flat gray; every pass below
            // overwrites all of them.
            Arrays.fill(yuv, (byte) 0x80);
            Arrays.fill(yuv, 0, mBitmap.getWidth() * mBitmap.getHeight(), (byte) 0x3C);
            int[] argb = new int[mBitmap.getWidth() * mBitmap.getHeight()];

            while (true) {
                // Exits without waiting if stop already set the flag before the thread reached the
                // lock.
                if (mIsExitThread) {
                    return;
                }

                mLock.lock();
                try {
                    // await releases the lock while waiting and reacquires it when notify_ or stop
                    // signals. The flag is checked under the lock, so a stop that came after the
                    // check above is not missed.
                    if (!mIsExitThread) {
                        mCondition.await();
                    }
                } catch (InterruptedException e) {
                    mLock.unlock();
                    continue;
                } finally {
                    mLock.unlock();
                }

                // Checked again after waking, since stop signals the same condition as notify_.
                if (mIsExitThread) {
                    return;
                }

                // The presenter draws the current picture into the shared bitmap; the conversion
                // reads it right after.
                mPresenter.fillSignedPicture(mBitmap);
                // Its pixels become the YUV frame (BT.601): a luma value for each pixel, then the
                // U plane and the V plane with one value for each 2x2 block, from its top-left pixel.
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                mBitmap.getPixels(argb, 0, w, 0, 0, w, h);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int r = (argb[y * w + x] >> 16) & 0xFF;
                        int g = (argb[y * w + x] >> 8) & 0xFF;
                        int b = argb[y * w + x] & 0xFF;
                        // Worked values: white (255, 255, 255) gives (56100 + 128) >> 8 = 219,
                        // plus 16 = 235; black gives 0 + 16 = 16.
                        yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                        if ((x & 1) == 0 && (y & 1) == 0) {
                            // Index into the U plane, which starts after w * h luma bytes. For w =
                            // h = 4, pixel (2, 2) gives 16 + 1 * 2 + 1 = 19, and its V byte sits 4
                            // further on at 23.
                            int i = w * h + (y / 2) * (w / 2) + x / 2;
                            yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                            yuv[i + w * h / 4] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        }
                    }
                }
                pushFrame(yuv);
            }

        }
    }

    /**
     * Set by start and joined by stop, which skips the shutdown handshake while it is null.
     */
    private Thread mThread;
}
