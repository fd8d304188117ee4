/*
 * Exposes HTTP, SOAP, multipart upload, download, e-mail and connectivity operations behind a
 * string-dispatched command interface. execute maps a method name and a JSONArray of positional
 * arguments to one helper and returns a string result. postFile, postFileAsyncThread and the SOAP
 * branches use the shared static client, while postDataHttps, postData and the raw branch of
 * execute each build their own client. The static cookie is filled from Set-Cookie headers by
 * postData and both SOAP senders, and sendImageInBody later sends it, so a cookie-setting call has
 * to run first. Rules stored through execute are read by NetworkChangeReceiver when connectivity
 * flips, and the asynchronous upload and connection check report through app.aSyncReturn from
 * their own threads.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import net.iharder.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
    /**
     * Built once at class load. When getNewHttpClient succeeds it is backed by a
     * ThreadSafeClientConnManager, which is what lets upload threads share it with calls made on
     * other threads.
     */
    public static HttpClient client = getNewHttpClient();
    /**
     * Holds the value of the last Set-Cookie header seen by postData, sendSoapMessage or
     * sendSoapMessage2; each header overwrites it, so only the final one survives. It stays null
     * until one of those calls sees such a header.
     */
    public static String cookie = null;


    /**
     * Chunk size for the read loops in execute and postData; a body of 2500 bytes is read as 1024,
     * 1024 and 452 bytes.
     */
    private final static int NETWORK_BUFFER_SIZE = 1024;
    private final static int FILE_BUFFER_SIZE = 4096;
    /**
     * boundary, lineEnd and twoHyphens only feed getFilesSize, which uses them to measure
     * hand-built multipart part headers.
     */
    public static String boundary = "-------------------123467**";
    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * Rule name dispatched when the receiver sees connectivity return; while it is null,
     * reconnection dispatches nothing.
     */
    protected static String ruleOnConnect;
    protected static JSONArray ruleOnConnectParams;
    
    /**
     * Counterpart of ruleOnConnect for loss of connectivity, read by the receiver in the same way.
     */
    protected static String ruleOnDisconnect;
    protected static JSONArray ruleOnDisconnectParams;
    


    /**
     * Name matching is exact and case-sensitive, and an unknown name falls through to the message
     * at the end instead of throwing. Argument positions are fixed per method; a missing index
     * makes the JSONArray getter throw JSONException, which the catch rethrows unchanged.
     */
    public String execute(String methodName, JSONArray args) throws Exception {

        try {
            if (methodName.equals("postDataHttps"))
            {
                return postDataHttps(args.getString(0), args.getString(1), args.getString(2));
            }
            else if (methodName.equals("sendImageInBody"))
            {
                return sendImageInBody(args.getString(0), args.getString(1));
            }
            else if (methodName.equals("setRuleOnConnect"))
            {
            	// A first argument that is empty or the literal text "null" leaves the previous
            	// rule in place. When the second slot is literally "null", the parameters become
            	// an empty array. Otherwise that slot must hold a JSONArray, or getJSONArray
            	// throws after the rule name is already stored.
            	if (!args.getString(0).isEmpty() && !args.getString(0).equals("null"))
            	{
            		NetworkUtils.ruleOnConnect = args.getString(0); 
            		if (!args.getString(1).equals("null") && !args.getString(1).equals("null")) {
            			NetworkUtils.ruleOnConnectParams = args.getJSONArray(1);
            		}
            		else {
            			NetworkUtils.ruleOnConnectParams = new JSONArray();
            		}
            	}
            	return "";
            }
            else if (methodName.equals("setRuleOnDisconnect"))
            {
            	// Same handling as setRuleOnConnect, applied to the rule that runs when
            	// connectivity is lost.
            	if (!args.getString(0).isEmpty() && !args.getString(0).equals("null"))
            	{
            		NetworkUtils.ruleOnDisconnect = args.getString(0); 
            		if (!args.getString(1).equals("null") && !args.getString(1).equals("null")) {
            			NetworkUtils.ruleOnDisconnectParams = args.getJSONArray(1);
            		}
            		else {
            			NetworkUtils.ruleOnDisconnectParams = new JSONArray();
            		}
            	}
            	return "";
            }
            else if (methodName.equals("sendEmail"))
            {
                // The call only opens a chooser, so the empty result does not mean a mail was
                // sent.
                sendEmail(args.getString(0), args.getString(1), args.getString(2));
                return "";
            }
            else if (methodName.equals("downloadStart"))
            {
                // The result is the file path, or an IOException message when the download fails.
                return downloadStart(args.getString(0), args.getString(1));
            }
            else if (methodName.equals("networkstatus"))
            {
                // Returns the type name of the first connected network, or the fixed fallback
                // text.
                return networkstatus();
            }
            else if (methodName.equals("sendSoapMessage"))
            {
                // SOAP call with an optional SOAPAction header, sent over the shared client.
                String url = args.getString(0);
                String action = args.getString(1);
                String message = args.getString(2);
                String encoding = args.getString(3);

                return sendSoapMessage(client, url, action, message, encoding);
            }
            else if (methodName.equals("sendSoapMessage2"))
            {
                // SOAP call sent as application/soap+xml, adding Basic authorization when a user
                // name is given.
                String url = args.getString(0);
                String message = args.getString(1);
                String encoding = args.getString(2);
                String userName = args.getString(3);
                String password = args.getString(4);
                return sendSoapMessage2(client, url, message, encoding, userName, password);
            }
            else if (methodName.equals("isOnline"))
            {
            	// Starts the check on a new thread and returns at once; the outcome arrives only
            	// through the success or failure rule. Slots 1 and 3 must hold JSONArrays, or the
            	// casts throw.
            	checkInternetConnection(args.getString(0),(JSONArray) args.get(1), args.getString(2), (JSONArray) args.get(3));
            	return "";
            }
            else if (methodName.equals("postFileAsync"))
            {

            	// Slot order is 0 url, 1 text-field object, 2 file object, 3 form id, 4 success
            	// rule, 5 success params, 6 fail rule, 7 fail params. The upload later overwrites
            	// index 0 of the success params with the response body.
            	JSONArray onSuccessParams = (JSONArray) args.get(5);
            	String onFail = args.getString(6);
            	JSONArray failParams = (JSONArray) args.get(7);
                String url = args.getString(0);
                JSONObject parametros = (JSONObject) args.get(1);
                JSONObject files = (JSONObject) args.get(2);
            	String formGUID = args.getString(3);
                postFileAsync(url, parametros, files, args.getString(4), onSuccessParams, onFail, failParams, formGUID);
                return "";
            }
            else if (methodName.equals("postData")) {
                // Three routes follow. A non-null slot 4 sends multipart through postFile, with
                // slot 3 as text fields. Otherwise SENDPOST with at least five arguments and a
                // non-empty slot 3 posts slot 3 as form fields through postData. Anything else
                // becomes a raw request built below.
                String url = args.get(0).toString();
                String httpVerb = args.get(1).toString();
                if ( args.length() > 4 && args.get(4) != JSONObject.NULL ) {
                    return postFile(url, (JSONObject) args.get(3), (JSONObject) args.get(4) );
                }
                if (httpVerb.equals("SENDPOST") && args.length() > 4 && args.get(3) != JSONObject.NULL && args.get(3).toString().length() > 0) {
                    return postData(url, (JSONObject) args.get(3));
                }

                // A SENDPOST that did not qualify for form encoding is sent as a plain POST
                // carrying slot 3 as its raw body.
                if ( httpVerb.equals("SENDPOST") ) {
                    httpVerb = "POST";
                }

                // A JSON null in slot 3 means no body; anything else is sent as its toString, so
                // an object is sent as JSON text.
                String stringToSend = null;
                if ( args.get(3) != JSONObject.NULL ) {
                    stringToSend = args.get(3).toString();
                }

                // A fresh DefaultHttpClient per call, so the shared client's HTTP/1.1 and charset
                // settings do not apply here.
                HttpClient httpClient = new DefaultHttpClient();

                HttpRequestBase request = null;
                // Only GET builds an HttpGet; every other verb, such as PUT or DELETE, is sent as
                // a POST.
                if ( httpVerb.equals("GET") ) {
                    request = new HttpGet(url);
                } else {
                    HttpPost post = new HttpPost(url);
                    if ( stringToSend != null ) {
                        post.setEntity(new StringEntity(stringToSend));
                    }
                    request = post;
                }

                //cabeçalhos
                if ( args.get(2) instanceof JSONObject ){
                    // Headers apply only when slot 2 is a JSON object; a JSON null or a string
                    // skips them. setHeader replaces any earlier header of the same name.
                    JSONObject headers = (JSONObject) args.get(2);
                    for (Iterator iterator = headers.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        request.setHeader(key,headers.getString(key));
                    }
                }
                HttpResponse response = httpClient.execute(request);
                // The first chunk is read before the Content-Type check, so both branches below
                // start from a buffer that is already filled.
                byte b[] = new byte[NETWORK_BUFFER_SIZE];
                StringBuffer buffer = new StringBuffer();
                InputStream is = response.getEntity().getContent();
                int readed = is.read(b, 0, NETWORK_BUFFER_SIZE);
                // A response with no Content-Type header is treated as text/plain and takes the
                // text branch.
                String contentType = "text/plain";
                Header contentTypeHeader = response.getFirstHeader("Content-Type");
                if ( contentTypeHeader != null ) {
                     contentType = contentTypeHeader.getValue();
                }
                // Text is decoded as ISO-8859-1 whatever charset the server declares, mapping each
                // byte to one character; a two-byte UTF-8 character therefore comes back as two
                // characters.
                if ( contentType.startsWith("text") ) {
                    while (readed != -1) {
                        buffer.append(new String(b, 0, readed, "iso-8859-1"));
                        readed = is.read(b, 0, NETWORK_BUFFER_SIZE);
                    }
                    return buffer.toString();
                } else {
                    // Non-text bodies come back as a JSON array of signed byte values: the bytes
                    // 0x41 and 0xFF give "[65,-1]".
                    JSONArray _bytes = new JSONArray();
                    while (readed != -1) {
                        for (int i = 0; i < readed; i++) {
                            _bytes.put(b[i]);
                        }


                        readed = is.read(b, 0, NETWORK_BUFFER_SIZE);
                    }
                    return String.valueOf(_bytes);

                }
            }
        } catch (Exception ex) {
            // Every failure reaches the caller unchanged, whether it comes from JSON access, a
            // cast or the network.
            throw ex;
        }
        // Reached only for names that match no branch; the text is returned to the caller as an
        // ordinary result.
        return methodName + "' not found!";
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 with one recipient, a subject and a
     * body. The user picks and completes the mail in another app; this code sends nothing itself.
     */
    private void sendEmail(String email, String message, String subject) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,   message);

        try {
            // Wrapping the intent in a chooser lets the user choose among the installed mail apps.
            app.contexto.startActivity(Intent.createChooser(emailIntent, "Enviar e-mail"));
        }
        catch (ActivityNotFoundException ex) {
            // Reached when no installed activity can handle the chooser intent.
            Toast.makeText(app.contexto, "Não há clientes de e-mail configuradas neste aparelho.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty, null or literal "null" URL returns the path without any download taking place.
     */
    private String downloadStart(String url, String filePath) {
        try {
            if (url == null || url.equals("") || url.equals("null")) {
                return filePath;
            }
            // The file is written only when the permission is already granted. Otherwise a
            // permission request starts and the same path is returned with nothing written, so the
            // return value alone does not show whether a download happened.
            int permissionCheck = ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                URL uri = new URL(url);
                File outputFile = new File(filePath);
                // createNewFile makes an empty file first, and the FileOutputStream below
                // truncates and rewrites it.
                outputFile.createNewFile();
                URLConnection con = uri.openConnection();
                con.connect();
                InputStream in = con.getInputStream();
                FileOutputStream out = new FileOutputStream(filePath);
                // The backing array of this buffer serves as the read buffer, so data is copied in
                // chunks of at most 50 bytes.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = in.read(baf.buffer())) != -1){
                    out.write(baf.buffer(), 0, current);
                }

                out.close();
                in.close();
                return filePath;
            } else {
                ActivityCompat.requestPermissions(((Activity) app.contexto), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Consts.PERMISSIONS_REQUEST_STORAGE);
            }
        } catch (IOException e) {
            // Only IOException is caught, and that includes a malformed URL. Its message is
            // returned in place of the path.
            return e.getMessage();
	    }
        return filePath;
    }

    /**
     * Builds a browser-compatible multipart body from text fields and file references, posts it
     * with the shared client and returns the response body as text. Setting HTTP/1.1 on the shared
     * client's parameters also affects every later request that uses that client.
     */
    private static String postFile(String url, JSONObject txtParams, JSONObject files) throws Exception {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Protocol options if necessary; Default is HTTP/1.1.
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost post = new HttpPost(url);
        //input fields
        if (txtParams != null ) {
            // A null txtParams just skips the text fields, but files must be non-null, or the loop
            // over its keys throws.
            for (Iterator keys = txtParams.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();

                StringBody sb = new StringBody(txtParams.getString(key));
                builder.addPart(key, sb);
            }
        }
        //input files
        for (Iterator keys = files.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            String uri = (String) files.get(key);
            uri = Uri.decode(uri);
            FileBody fp = null;
            String filePath = "";
            File file = null;
            if ( uri.contains("file://") ) {
                filePath = uri.replace("file://","");
                file = new File(filePath);
                fp = new FileBody(file);
            } else {
                filePath = NetworkUtils.getRealPathFromURI(Uri.parse(uri));
                file = new File(filePath);
                fp = new FileBody(file);
            }
            // A missing file is dropped without error, so the request may go out with text fields
            // only.
            if ( file.exists() ) {
                builder.addPart(key, fp);
            }

        }

        post.setEntity(builder.build());

        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        // A response without an entity yields the fixed "File Not Found!" text, not an exception.
        if ( entity != null ) {
            return EntityUtils.toString(entity);
        } else {
            return "File Not Found!";
        }
    }


    /**
     * Runs the upload on a new thread and returns at once. Any exception thrown inside, from JSON
     * access or the network, is turned into the failure rule for the same form id.
     */
    private static void postFileAsync(final String urlVar, final JSONObject params, final JSONObject files, final String onSuccess, final JSONArray onSuccessParams, final String onFail, final JSONArray failParams, final String formGUID) throws Exception {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    postFileAsyncThread(urlVar,params,files, onSuccess ,onSuccessParams,onFail,failParams,formGUID);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        app.aSyncReturn(app.getJSONTargetReturn(formGUID, onFail, failParams));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };

        Thread myThread = new Thread(runnable);
        myThread.start();
    }

    /**
     * Builds and sends the same multipart request as postFile; the difference is that the outcome
     * is delivered through callbacks instead of a return value.
     */
    private static void postFileAsyncThread(String url, JSONObject txtParams, JSONObject files, String sucessCallBack, JSONArray onSuccessParams,String failCallBack, JSONArray failParams, String formGUID) throws Exception {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Protocol options if necessary; Default is HTTP/1.1.
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        String result = null;

        HttpPost post = new HttpPost(url);
        //input fields
        if (txtParams != null ) {
            for (Iterator keys = txtParams.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();

                StringBody sb = new StringBody(txtParams.getString(key));
                builder.addPart(key, sb);
            }
        }
        //input files
        for (Iterator keys = files.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            String uri = (String) files.get(key);
            uri = Uri.decode(uri);
            FileBody fp = null;
            String filePath = "";
            File file = null;
            if ( uri.contains("file://") ) {
                filePath = uri.replace("file://","");
                file = new File(filePath);
                fp = new FileBody(file);
            } else {
                filePath = NetworkUtils.getRealPathFromURI(Uri.parse(uri));
                file = new File(filePath);
                fp = new FileBody(file);
            }
            if ( file.exists() ) {
                builder.addPart(key, fp);
            }

        }

        post.setEntity(builder.build());

        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        // A response without an entity triggers the failure rule and skips the success path.
        if ( entity != null ) {
            result =  EntityUtils.toString(entity);
        } else {
            app.aSyncReturn(app.getJSONTargetReturn(formGUID, failCallBack, failParams));
            return;
        }
        // coloca o result no primeiro parâmetro do callback de sucesso
        onSuccessParams.put(0,result);
        // The reply goes to the form named by formGUID. If onSuccessParams is null, the put above
        // throws and run then reports the failure rule instead.
        app.aSyncReturn(app.getJSONTargetReturn(formGUID, sucessCallBack, onSuccessParams));
    }


    /**
     * Sends the parameters as application/x-www-form-urlencoded on its own client, with a 60 s
     * connect timeout and a 300 s read timeout. Each value goes through toString, so nested
     * objects are sent as JSON text and a JSON null as "null".
     */
    private static String postData(String url, JSONObject params) throws Exception {

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 300000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        for (@SuppressWarnings("unchecked")  Iterator<String> iter = params.keys(); iter.hasNext(); ) {
            String key = iter.next();
            nameValuePairs.add(new BasicNameValuePair(key, params.get(key).toString()));
        }

        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


        HttpResponse response = httpClient.execute(httpPost);


        // Only the last Set-Cookie header in the response is kept in the shared cookie field.
        Header[] headers = response.getAllHeaders();
        for(int i = 0 ; i < headers.length ; i++) {
            if(headers[i].getName().equals("Set-Cookie")) {
                cookie = headers[i].getValue();
            }
        }

        // The body is always decoded as ISO-8859-1 text; unlike execute, there is no byte-array
        // branch for binary content types.
        byte b[] = new byte[NETWORK_BUFFER_SIZE];

        StringBuffer buffer = new StringBuffer();
        InputStream is = response.getEntity().getContent();
        int readed = is.read(b, 0, NETWORK_BUFFER_SIZE);

        while (readed != -1) {
            buffer.append(new String(b, 0, readed, "iso-8859-1"));
            readed = is.read(b, 0, NETWORK_BUFFER_SIZE);
        }
        return buffer.toString();
    }

    /**
     * Estimates the multipart payload length: the sum of the file sizes from
     * FileUtils.getFileSize, plus the text length of one synthetic part header and one CRLF per
     * file. Header lengths are counted in characters, which equal bytes only when names use
     * single-byte characters.
     */
    private static long getFilesSize(JSONObject files) throws JSONException {
        StringBuffer _tempBuff = new StringBuffer();
        // Monta os cabeçalhos multipart de cada arquivo para somar seu tamanho
        for (Iterator keys = files.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            String uriDecoded = (String) files.get(key);
            String fileNameFromUri = new File(uriDecoded).getName();
            _tempBuff.append(twoHyphens + boundary + lineEnd);
            _tempBuff.append("Content-Disposition: form-data; name=\"");
            _tempBuff.append(key);
            _tempBuff.append("\"; filename=\"");
            _tempBuff.append(fileNameFromUri);
            _tempBuff.append("\"" + lineEnd);
            _tempBuff.append("Content-Type: binary/octet-stream" + lineEnd + lineEnd);
        }

        long _tempSize = 0L;
        // This second pass adds each file's size and appends the CRLF that follows each file's
        // data.
        for (Iterator keys = files.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            String uriDecoded = (String) files.get(key);
            _tempSize += FileUtils.getFileSize(uriDecoded);
            _tempBuff.append(lineEnd);
        }
        _tempSize += _tempBuff.length();
        return _tempSize;
    }

    /**
     * Rewrites the object in place, replacing a value only when FileUtils.getRealFilePath returns
     * a different, non-null path. Putting an existing key changes its value without adding keys.
     */
    private static void fixFileNames(JSONObject files) throws JSONException {
        for (Iterator keys = files.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();

        String uriDecoded = (String) files.get(key);
		String goodFileName = FileUtils.getRealFilePath(uriDecoded);
		if (goodFileName != null) {
			if (!goodFileName.equals(uriDecoded)) {
				files.put(key, goodFileName);
			}
		}
        }
    }

    /**
     * Configures HTTP/1.1, UTF-8 content charset, plain http on port 80 and https on port 443
     * using the default SSL factory with the browser-compatible hostname verifier, all pooled by a
     * thread-safe manager. Any exception during setup falls back to a default client without these
     * settings.
     */
    public static HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Posts the raw string with the given content type on a fresh client from getNewHttpClient.
     * Any status other than 200 throws, and the catch returns the text, such as "Failed : HTTP
     * error code : 404", as an ordinary result. Only the first line of the body is returned, or
     * null when the body is empty.
     */
    public static String postDataHttps(String url, String postData, String contentType) {

        HttpClient httpClient = getNewHttpClient();
        try {
            HttpPost requestOBJ = new HttpPost(url);
            StringEntity stringEntity = new StringEntity(postData);
            stringEntity.setContentType(contentType);
            requestOBJ.setEntity(stringEntity);

            HttpResponse response = httpClient.execute(requestOBJ);
            BufferedReader reader = null;
            if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

                reader = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
            } else {
                throw new RuntimeException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());

            }
            String ret = reader.readLine();
            if (ret != null) {
                return ret;
            } else {
                // The connection manager is shut down only on this empty-body path.
                httpClient.getConnectionManager().shutdown();
                return null;
            }

        } catch (Exception e) {
            return e.getMessage();

        }
    }


    /**
     * Adds SOAPAction only when action is non-empty, and labels and encodes the body with the same
     * charset name, so an unsupported name makes StringEntity throw. Returns the body as text, or
     * null when the response has no entity.
     */
    protected final static String sendSoapMessage(HttpClient httpClient, String url, String action, String soap, String encoding) throws Exception
    {
        // Protocol options if necessary; Default is HTTP/1.1.
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost post = new HttpPost(url);

        if (action != null && action.length() > 0)
            post.setHeader("SOAPAction", action);

        post.setHeader("Content-Type", "text/xml;charset=" + encoding);

        post.setEntity(new StringEntity(soap, encoding));
        HttpResponse response = httpClient.execute(post);

        String responseText = null;

        HttpEntity entity = response.getEntity();

        // Only the last Set-Cookie header in the response is kept in the shared cookie field.
        Header[] headers = response.getAllHeaders();
        for(int i = 0 ; i < headers.length ; i++) {
            if(headers[i].getName().equals("Set-Cookie")) {
                cookie = headers[i].getValue();
            }
        }


        if (entity != null)
        {
            responseText = EntityUtils.toString(entity);
            // Consuming the entity after reading it lets the pooled connection be reused by the
            // shared client.
            entity.consumeContent();
        }

        return responseText;
    }


    /**
     * When userName is non-empty, the Authorization header carries the Base64 form of
     * "user:password" encoded in the platform default charset; "u" and "p" give "Basic dTpw". A
     * null userName throws. The body is sent as application/soap+xml in the given charset.
     */
    protected final static String sendSoapMessage2(HttpClient httpClient, String url, String message, String encoding,String userName, String password) throws Exception
    {
        // Protocol options if necessary; Default is HTTP/1.1.
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost post = new HttpPost(url);

        if (!userName.equals("")) {
        	post.setHeader("Authorization", "Basic " + Base64.encodeBytes((userName + ":" + password).getBytes()));
        }
        
        post.setHeader("Content-Type", "application/soap+xml;charset="+encoding);
        post.setEntity(new StringEntity(message, encoding));

        HttpResponse response = httpClient.execute(post);

        String responseText = null;

        HttpEntity entity = response.getEntity();
        Header[] headers = response.getAllHeaders();
        for(int i = 0 ; i < headers.length ; i++) {
            if(headers[i].getName().equals("Set-Cookie")) {
                cookie = headers[i].getValue();
            }
        }
        if (entity != null)
        {
            responseText = EntityUtils.toString(entity);
            entity.consumeContent();
        }

        return responseText;
    }

    /**
     * When the resolver returns no cursor, the URI's own path is used. Otherwise the MediaStore
     * DATA column of the first row is returned. An empty cursor makes getString throw, and a
     * missing column makes getColumnIndexOrThrow throw.
     */
    public static String getRealPathFromURI(Uri contentUri) {

        Cursor cursor = app.contexto.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            final int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            String res = cursor.getString(column_index);
            cursor.close();
            return res;
        }

    }

    /**
     * Sends one file's raw bytes as the POST body, labeled as form-urlencoded and carrying the
     * stored cookie. Any exception becomes its message as the return value, and the finally block
     * always disconnects.
     */
    public static String sendImageInBody(String url, String imgUrl) {
        HttpURLConnection conn = null;
        try {
            //criando a conexão de acordo com a url informada
            conn = (HttpURLConnection) new URL(url).openConnection();

            //configurando para post
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Sends the value of the shared cookie field, which holds null until a Set-Cookie
            // header has been captured.
            conn.setRequestProperty("Cookie",cookie);

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // connect runs before the path is resolved, so a bad image reference fails only after
            // the connection is already open.
            conn.connect();
            String filePath = "";
            if ( imgUrl.contains("file://") ) {
                filePath = imgUrl.replace("file://","");
            } else {
                filePath = NetworkUtils.getRealPathFromURI(Uri.parse(imgUrl));
            }
            File file = new File(filePath);
            DataOutputStream request = new DataOutputStream(conn.getOutputStream());
            // The buffer is sized to the whole file, so the file is read in as few passes as the
            // stream allows.
            byte[] imgData = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(filePath);
            while(fis.read(imgData) > 0) {
                request.write(imgData);
            }
            fis.close();

            request.flush();
            request.close();

            int code = conn.getResponseCode();
            // read the input stream (the error stream for any other status) and store it as string
            InputStream is = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();

            // Each line is followed by '\r', so a reply of "a\nb" comes back as "a\rb\r".
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = in.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            in.close();
            return response.toString();

        } catch (Exception e) {
            return e.getMessage();
        } finally {

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Walks getAllNetworkInfo in order and returns the type name of the first entry in the
     * CONNECTED state. "Unknown connection" covers a missing service, a null array or no connected
     * entry.
     */
    public String networkstatus() {
        ConnectivityManager conectivtyManager = (ConnectivityManager) app.contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager != null) {
            NetworkInfo[] netInfo = conectivtyManager.getAllNetworkInfo();

            if (netInfo != null) {

                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return netInfo[i].getTypeName();
                    }
                }
            }
        }
        return "Unknown connection";
    }

    /**
     * Returns true for every method name, including postFileAsync and isOnline, which start their
     * own threads and return at once.
     */
    public boolean isSynch(String method) {
        return true;
    }

    /**
     * Receives broadcasts and dispatches the stored connect or disconnect rule only when the
     * connection state differs from the last one recorded.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Static, so all receiver instances share it. It stays null until the first broadcast,
         * which therefore always dispatches one of the two rules.
         */
        private static AtomicBoolean lastConnectionStatus;
        /**
         * Checks only the active network, unlike networkstatus, which scans every network.
         */
        public boolean hasConnection() {
            ConnectivityManager cm = (ConnectivityManager) app.contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before app.contexto is set are ignored, because hasConnection
            // needs it.
            if (app.contexto == null) {
                return;
            }
            if (NetworkChangeReceiver.lastConnectionStatus != null) {
                // Repeated broadcasts with an unchanged state return here. Going from connected to
                // connected does nothing, while going from connected to disconnected runs
                // ruleOnDisconnect.
                if (NetworkChangeReceiver.lastConnectionStatus.get() == this.hasConnection()) {
                    return;
                }
            }
            else NetworkChangeReceiver.lastConnectionStatus = new AtomicBoolean();
            // hasConnection is queried again here, separately from the comparison above, and this
            // second reading decides which rule runs.
            NetworkChangeReceiver.lastConnectionStatus.set(this.hasConnection());
            try {
                if (NetworkChangeReceiver.lastConnectionStatus.get()) {
                	if (NetworkUtils.ruleOnConnect != null) {
                		// The connect rule goes to a fixed form identifier with its stored
                		// parameters.
                		app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000001}", NetworkUtils.ruleOnConnect, NetworkUtils.ruleOnConnectParams));
                	}
                }
                else
                {
                	if (NetworkUtils.ruleOnDisconnect != null) {
                		app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000001}", NetworkUtils.ruleOnDisconnect, NetworkUtils.ruleOnDisconnectParams));
                	}
                }
            } catch (JSONException e) {
                // A JSON failure while dispatching is reported to a handleException rule with the
                // message, the class label and the method label.
                System.out.println("Erro ao executar função");
                try {
                    JSONArray params = new JSONArray();
                    params.put(0, e.getMessage());
                    params.put(1, "NetworkUtils");
                    params.put(2, "hasConnection");
                    app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", "handleException", params));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    /**
     * On a new thread, opens a TCP socket with a 1500 ms timeout to the host and port read from
     * app.properties, falling back to built-in defaults. Success runs onSuccess and an IOException
     * runs onFail. A non-numeric port raises NumberFormatException, which no catch here handles,
     * so neither rule runs.
     */
    private static void checkInternetConnection(final String onSuccess, final JSONArray onSuccessParams, final String onFail, final JSONArray failParams) throws Exception {
        Runnable runnable = new Runnable() {
            public void run() {
		        try {
		    	    Socket sock = new Socket();
		    	    SocketAddress sockaddr = new InetSocketAddress(app.properties.getProperty("HostTesteConexao", "8.8.8.8"), Integer.parseInt(app.properties.getProperty("PortaTesteConexao", "53")));
		    	
		    	    sock.connect(sockaddr, 1500); 
		    	    sock.close();
		    	
		            try {
		                // app.currentForm is read only after the socket test finishes, so the rule
		                // goes to whichever form is current at that moment.
		                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onSuccess, onSuccessParams));
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		
		    	} catch(IOException e) {
	                try
	                {
	                	// A timeout, a refused connection and an unresolvable host all land here
	                	// as IOException and run the failure rule.
	                	app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, onFail, failParams));
	                } 
	                catch (JSONException e1)
	                {
	                	e1.printStackTrace();
	                }
		    	} 
	    	}
        };

    	Thread myThread = new Thread(runnable);
    	myThread.start();
    }

}
