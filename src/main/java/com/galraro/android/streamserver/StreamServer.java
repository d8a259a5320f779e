/*
 * Serves audio to local clients over HTTP by relaying bytes that a stream provider produces. serve
 * reads the request parameters, chooses a remote, local-file or cache provider, stops any earlier
 * provider, and returns the read end of a pipe as the response body. getInputStream starts the
 * provider on the serial executor and blocks until the pipe holds enough bytes. The provider
 * callbacks (streamComplete, streamCancelled, streamError) clear streamProvider, and
 * stopProviderAndWait polls for that. The fields in, out, streamProvider and preBuffer are shared
 * between the HTTP thread and these callbacks.
 */
package com.galraro.android.streamserver;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PipedInputStream;
import com.galraro.android.util.PipedOutputStream;
import com.galraro.android.util.Utils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Map;

public class StreamServer extends NanoHTTPD implements StreamListener {

    private static final String TAG = "StreamServer";

    /**
     * Current provider; getInputStream compares against it to notice replacement, and
     * stopProviderAndWait waits for the callbacks to null it.
     */
    private StreamProvider streamProvider 		= null;
    /**
     * Read end of the pipe returned to the HTTP response; in becomes non-null only through
     * setOutputPipeStream and is nulled by closePipedStreams.
     */
    private InputStream in					 	= null;
    private OutputStream out;
    /**
     * Overwritten on each request from the pre_buffer parameter; streamError notifies the listener
     * only while it is "N".
     */
    private String preBuffer    				= "N";

    private String trackId						= null;

    private StreamBufferListener listener		= null;

    public StreamServer(StreamBufferListener statusListener){
        super("127.0.0.1", GlobalCache.getServerPort());
        listener = statusListener;
    }

    @Override
    public Response serve(IHTTPSession session){
        Map<String, String> params      = session.getParms();
        InputStream is                  = null;
        String encodedAudioStreamUrl    = params.get("audio_stream");
        String trackId = params.get("track_id");
        preBuffer = params.get("pre_buffer");
        String audioStreamUrl           = null;
        long skipAmount                 = 0;
        // audio_stream arrives URL-encoded and is decoded before the source type is chosen.
        if (!Utils.isNull(encodedAudioStreamUrl)){
            audioStreamUrl = URLDecoder.decode(encodedAudioStreamUrl);
        }
        if (!Utils.isNull(audioStreamUrl)){
            // The old pipe is closed and the old provider must report back before a new provider
            // is assigned to streamProvider.
            closePipedStreams();
            stopProviderAndWait();

            try{
                if (audioStreamUrl.startsWith("http") || audioStreamUrl.contains("GetTokenisedFile")){
                    is = getInputStream(audioStreamUrl, StreamProviderFactory.ProviderType.PROVIDER_REMOTE, trackId);
                }else{
                    File f = new File(audioStreamUrl);
                    if (f == null || !f.exists()){
                        is = decryptStream(audioStreamUrl, trackId);
                    }else{
                        is = getInputStream(audioStreamUrl, StreamProviderFactory.ProviderType.PROVIDER_LOCAL, trackId);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            if (skipAmount > 0){
                try {
                    is.skip(skipAmount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return respond(is);
    }

    private Response respond(InputStream in){
        Response result = null;
        // With no stream, the reply is an empty INTERNAL_ERROR.
        if (null == in){
            result = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "audio/mpeg", (InputStream) null, 0);
        }else{
            long contentLength = 0;
            // A length of 0 means unknown, and then no Content-Length header is added.
            if (streamProvider != null){
                contentLength	= streamProvider.getContentLength();
            }
            result 					= newFixedLengthResponse(Response.Status.OK, "audio/mpeg", in, contentLength);
            result.addHeader("Connection", "Close");
            result.addHeader("Content-Type", "application/octet-stream");
            if (contentLength > 0){
                result.addHeader("Content-Length", Long.toString(contentLength));
            }
            // Chunked transfer is enabled whether or not the length is known.
            result.setChunkedTransfer(true);
            result.setData(in);
        }
        return result;
    }

    private InputStream decryptStream(String filePath, String trackId){
        InputStream is = null;
        if (!Utils.isNull(filePath)){
            System.gc();
            is = decrypt(filePath, trackId);
        }
        return is;
    }

    private InputStream decrypt(String filePath, String trackId){
        InputStream inStr = null;
        try {
            inStr = getInputStream(filePath, StreamProviderFactory.ProviderType.PROVIDER_CACHE, trackId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inStr;
    }

    /*
       Sets up a connected pipe: the stream provider writes to the output end
       and the web server reads from the input end.
    */
    public synchronized OutputStream setOutputPipeStream(int cacheSize){
        // Any existing pipe is flushed, closed and dropped before a new one is made. A positive
        // cacheSize sets the pipe buffer capacity; otherwise the default constructor is used.
        try{
            if (null != out){
                out.flush();
                out.close();
                out = null;
            }
            if (null != in){
                in.close();
                in = null;
            }
            System.gc();
            out = new PipedOutputStream();
            if (cacheSize > 0){
                in = new PipedInputStream(cacheSize);
            }
            if (null == in){
                in = new PipedInputStream();
            }
            ((PipedInputStream) in).connect((PipedOutputStream) out);
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    public synchronized OutputStream getOutput(){
        return out;
    }

    public synchronized void setLoaded(float percentLoaded){
        if ((null != listener && preBuffer.equals("N"))){
        }else if (null != listener && preBuffer.equals("Y")){

        }
    }

    /**
     * Closes input before output and nulls both references even if a close throws.
     */
    public void closePipedStreams(){
        if (streamProvider != null){
        }
        if (null != in){
            try {
                Log.i(TAG, "Closing piped input");
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != out){
            try {
                Log.i(TAG, "Flushing piped output");
                out.flush();
                Log.i(TAG, "Closing piped output");
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        out = null;
        in = null;
    }

    public void flushOutput() {
        if (null != out){
            try {
                Log.i(TAG, "Flushing piped output");
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the provider with this as its listener, then polls under the monitor until the pipe
     * holds getPipeBufferSize bytes or streamProvider changes. The result may be null if the
     * provider ends before a pipe exists.
     */
    public InputStream getInputStream(String streamURL, StreamProviderFactory.ProviderType type, String id) throws IOException{
        streamProvider = StreamProviderFactory.getStreamProvider(type, streamURL, id, listener);
        StreamProvider provider = streamProvider;
        if (null != provider){
            provider.setListener(this);

            provider.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            synchronized(this){
                // If getPipeBufferSize returns 32768, the loop continues while fewer than 32768
                // bytes are available. It stops early once a callback replaces or clears
                // streamProvider.
                while (provider == streamProvider && (null == in || in.available() < provider.getPipeBufferSize())){
                    try {
                        // wait releases the monitor so the synchronized setOutputPipeStream can
                        // install the pipe.
                        wait(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return in;
    }

    public void stopProvider(){
        if (null != streamProvider){
            // cancel(true) may interrupt the running task and returns false if the task has
            // already finished.
            boolean cancelled = streamProvider.cancel(true);
            if (!cancelled){
                Log.i(TAG, "Stream Provider could not be cancelled");
            }
        }
    }

    public void stopProviderAndWait(){
        stopProvider();

        // There is no timeout; this returns only after a provider callback sets streamProvider to
        // null.
        while (null != streamProvider){
            synchronized(this){
                try {
                    wait(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The pipe is left open so the response can keep reading bytes already buffered.
     */
    public void streamComplete(){
        streamProvider = null;
        setLoaded(1);
    }

    public void streamCancelled(){
        // The pipe is closed before cleanup so the reader stops receiving data from the abandoned
        // provider.
        closePipedStreams();
        if (null != streamProvider){
            streamProvider.cleanup();
            streamProvider = null;
        }
    }

    public void streamError(){
        closePipedStreams();
        if (null != streamProvider){
            streamProvider.cleanup();
            streamProvider = null;
        }
        // While pre-buffering ("Y") the error is not forwarded to the listener.
        if (null != listener && preBuffer.equals("N")){
            listener.streamError();
        }
    }

    /**
     * The context comes from the listener, so it must be non-null here.
     */
    @Override
    public Context getContext() {
        return listener.getContext();
    }
}
