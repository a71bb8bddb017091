/*
 * Runs one HTTP request per constructor call on a new background thread: a POST whose JSON body is
 * built from key/value string pairs, or a GET with no body. The response body is read into a
 * string by readStreamToString, turned into an instance of the given class by
 * ToJavaBean.toJavaBean, and sent as message.obj with the caller's what code, plus arg1 in one GET
 * form, to the given Handler. The constructor returns at once, and results arrive only through the
 * Handler; on a failure no message is sent.
 */
package com.evvirex.larkcore.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Callhttp {
    /**
     * POST form: json is read as key, value, key, value and so on, and what is copied into the
     * reply message so the handler can tell requests apart.
     */
    public Callhttp(final int what, final Context context, final Class<?> beanClass, final Handler handler, final String urlpath, final String... json) {
        new Thread(()->{
                    try {
                        URL url = new URL(urlpath);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5*1000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-type", "application/json;charset=UTF-8");
                        // getOutputStream connects and commits the request, so the method and the
                        // content-type header must be set before this line.
                        OutputStream outputStream = connection.getOutputStream();

                        // 参数按 键,值,键,值... 依次排列，最后一个键没有值时置为null
                        JSONObject jsonBody = new JSONObject();
                        // Steps through the array in pairs; with an odd count the last key has no
                        // value. For json = {"name","a","id"}: i=0 puts name=a, then i=2 finds
                        // i+1=3 >= 3 and puts id as JSON null.
                        for (int i = 0,N = json.length; i < N; i += 2) {
                            if(i+1>=N)
                                jsonBody.put(json[i], JSONObject.NULL);
                            else
                                jsonBody.put(json[i], json[i + 1]);
                        }
                        outputStream.write(jsonBody.toString().getBytes());
                        Log.e("发送数据：",jsonBody.toString());
                        Log.e("url：",urlpath);

                        // getInputStream sends the request and waits for the reply; an HTTP error
                        // status makes it throw IOException, which lands in the "server
                        // unavailable" branch below.
                        InputStream inputStream = connection.getInputStream();

                        String value = readStreamToString(inputStream);
                        Log.e("value：",value);

                        Message message = Message.obtain();
                        message.what = what;

                        // If the reply cannot be parsed, JSONException skips the send below, so
                        // the handler gets nothing.
                        message.obj = ToJavaBean.toJavaBean(value,beanClass);

                        //发送消息到主线程UI，更新UI
                        handler.sendMessage(message);

                        inputStream.close();
                        outputStream.close();

                    } catch (MalformedURLException e) {
                        // The toast is shown from the main thread, so this worker ends here.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show());
                        Log.e("请检查网络连接","请检查网络连接");
                        e.printStackTrace();
                    } catch (IOException | JSONException e) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show());
                        Log.e("服务器不可用","服务器不可用");
                        e.printStackTrace();
                    }
        }
        ).start();

    }
    /**
     * GET form that also copies arg1 into the reply message; any request parameters must already
     * be encoded in urlpath.
     */
    public Callhttp(final int what,final int arg1, final Context context, final Class<?> beanClass, final Handler handler,final String urlpath) {
        new Thread(new Runnable() {   //新建一个线程
            @Override
            public void run() {
                //获取从服务器返回的数据
                try {
                    URL url = new URL(urlpath);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5*1000);//连接超时5秒
                    connection.setRequestMethod("GET");
                    Log.e("url：",urlpath);


                    //通过getInputStream()方法获得服务器返回的输入流
                    InputStream inputStream = connection.getInputStream();

                    String value = readStreamToString(inputStream);
                    Log.e("value：",value);

                    Message message = Message.obtain();
                    message.arg1 = arg1;
                    message.what = what;
                    message.obj = ToJavaBean.toJavaBean(value,beanClass);

                    //发送消息到主线程UI，更新UI
                    handler.sendMessage(message);
                    inputStream.close();

                } catch (MalformedURLException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show());
                    Log.e("请检查网络连接","请检查网络连接");
                    e.printStackTrace();
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show());
                    Log.e("服务器不可用","服务器不可用");
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * GET form without arg1; the reply carries only what and obj, and arg1 keeps the default of 0
     * from Message.obtain.
     */
    public Callhttp(final int what,final Context context, final Class<?> beanClass, final Handler handler,final String urlpath) {
        new Thread(new Runnable() {   //新建一个线程
            @Override
            public void run() {
                //获取从服务器返回的数据
                try {
                    URL url = new URL(urlpath);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5*1000);//连接超时5秒
                    connection.setRequestMethod("GET");

                    //通过getInputStream()方法获得服务器返回的输入流
                    InputStream inputStream = connection.getInputStream();

                    String value = readStreamToString(inputStream);
                    Log.e("url：",urlpath);
                    Log.e("value：",value);

                    Message message = Message.obtain();
                    message.what = what;
                    message.obj = ToJavaBean.toJavaBean(value,beanClass);

                    //发送消息到主线程UI，更新UI
                    handler.sendMessage(message);
                    inputStream.close();

                } catch (MalformedURLException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show());
                    Log.e("请检查网络连接","请检查网络连接");
                    e.printStackTrace();
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show());
                    Log.e("服务器不可用","服务器不可用");
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //输入流读取为字符串
    public String readStreamToString(InputStream inputStream) throws IOException {
        //把从服务器获取到的输入流转化成字符串
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Copies the stream in chunks of up to 1024 bytes until read returns -1, so a 2500-byte
        // body is read as 1024, 1024 and 452 bytes. toString decodes with the platform default
        // charset, and the input stream is closed before returning.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        String str = byteArrayOutputStream.toString();
        inputStream.close();
        byteArrayOutputStream.close();
        return str;
    }
}
