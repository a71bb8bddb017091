package com.evvirex.larkcore.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.StandIn;
import com.evvirex.larkcore.request.Bean.ClientListItem;
import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.request.Bean.VersionInfoBean;
import com.evvirex.larkcore.unit.Callhttp;
import com.evvirex.stubs.StandInServer;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final StandIn.Events mEvents = new StandIn.Events();
    private StandInServer mServer;
    /**
     * Written by callbacks and by the reply handler, which may run on other threads, and read by
     * the test thread after the matching event arrives; volatile makes that write visible.
     */
    private volatile Object mLast;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.server();
    }

    @After
    public void tearDown() {
        CloudlarkManager.release();
    }

    /**
     * The event is read first and mLast after it. Because ok writes mLast before it queues, the
     * cast sees the value from the same callback, and a failure event shows its message as the
     * assertion text.
     */
    private <T> T next(Class<T> type) throws Exception {
        String event = mEvents.next();
        assertTrue(event, event.startsWith("ok"));
        return type.cast(mLast);
    }

    private void ok(Object value) {
        mLast = value;
        mEvents.add("ok " + value);
    }

    private void fail(String message) {
        mEvents.add("fail " + message);
    }

    @Test
    public void serverAddressFollowsSchemeAndCanBeReleased() {
        Base.setServerAddr("https://example.test:8443");
        assertTrue(Base.getServerUrl().useSecurityProtocol());
        // The boolean form with false gives http, and the built URL carries a language=zh-CN
        // query.
        Base.setServerAddr(false, "example.test:81");
        assertEquals("http://example.test:81/?language=zh-CN", Base.getServerUrl().getBuilder().build().toString());
        // Turning security on afterwards changes only the scheme; port 81 stays.
        Base.setUseSecurityProtocol(true);
        assertEquals("https://example.test:81/?language=zh-CN", Base.getServerUrl().getBuilder().build().toString());
        // With no port given, turning security on gives port 443.
        Base.setServerAddr(false, "example.test");
        Base.setUseSecurityProtocol(true);
        assertEquals(443, Base.getServerUrl().getUrl().port());
        // After releaseUrl the server URL object is still returned, but it holds no URL.
        Base.releaseUrl();
        assertEquals(null, Base.getServerUrl().getUrl());
    }

    @Test
    public void appListPagesByTypeAsyncAndSync() throws Exception {
        // A one-slot array, so that the anonymous callback can keep the last page info it was
        // given.
        PageInfo[] page = new PageInfo[1];
        GetAppliList list = new GetAppliList(new GetAppliList.Callback() {
            public void onSuccess(List<AppListItem> res) { ok(res); }
            public void onPageInfoChange(PageInfo pageInfo) { page[0] = pageInfo; }
            public void onFail(String message) { fail(message); }
        });
        // With a page size of 2, the first page is full, there are 2 pages and the second holds 1
        // item, so three apps are listed for this app type.
        list.setPageSize(2);
        list.getAppliList();
        List<?> first = next(List.class);
        assertEquals("app-sr-1", ((AppListItem) first.get(0)).getAppliId());
        assertEquals(2, first.size());
        assertEquals(2, page[0].getPages());
        assertTrue(page[0].hasNextPage());

        // The sync variant still delivers its result through the same callbacks.
        list.setPage(2);
        list.getAppliListSync();
        List<?> second = next(List.class);
        assertEquals(1, second.size());
        // Picture URLs come back as paths on the server, not as full URLs.
        assertTrue(((AppListItem) second.get(0)).getPicUrl().startsWith("/images/"));
        assertEquals(1, page[0].getPrePage());
    }

    @Test
    public void startInfoIsRefusedWithoutSdkAuthorisation() throws Exception {
        // Counts the startInfo records before the call; an equal count afterwards shows that no
        // request reached the server.
        long before = mServer.records().stream().filter(r -> r.startsWith("startInfo")).count();
        new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config config) { ok(config); }
            public void onFail(String message) { fail(message); }
        }, MAC).enterApp(new AppListItem("app-sr-1", "Showroom", 4, 1, "", false));
        // Without SDK authorisation the job fails with this message and sends nothing.
        assertEquals("fail LarkSDK授权失败", mEvents.next());
        assertEquals(before, mServer.records().stream().filter(r -> r.startsWith("startInfo")).count());
    }

    @Test
    public void startInfoAnswerBuildsTheConfig() throws Exception {
        // This test makes its own getStartInfo call and passes the response to onResponse, so the
        // authorisation check in enterApp is never reached.
        EnterAppliInfo enter = new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config config) { ok(config); }
            public void onFail(String message) { fail(message); }
        }, MAC);
        // The values set here show up in the config: 8000 comes back as bitrateKbps.
        enter.setCodeRate(8000);
        enter.setFrameRate(60);
        enter.setNickName("tester");
        Call call = new OkHttpClient().newCall(new Request.Builder().url("http://" + mServer.webAddress()
                + "/appli/getStartInfo?appliId=app-sr-2&clientMac=" + MAC + "&playerMode=1&userType=1").build());
        enter.onResponse(call, call.execute());
        EnterAppliInfo.Config config = next(EnterAppliInfo.Config.class);
        assertEquals("127.0.0.1", config.appServer);
        assertEquals(mServer.appPort(), config.appPort);
        assertEquals("app-sr-2", config.appilId);
        assertEquals(8000, config.bitrateKbps);
        assertEquals(300, config.noOperationTimeout);
        assertEquals(1, config.playerMode);
        assertTrue(config.useGamepad);
        assertEquals("#000", config.bgColor);
        assertEquals(mServer.webAddress(), config.webServerIp + ":" + config.webServerPort);
        assertTrue(mServer.task(config.taskId) != null);

        // A parcel round trip and a clone must both keep every field that toString prints.
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EnterAppliInfo.Config back = EnterAppliInfo.Config.CREATOR.createFromParcel(parcel);
        assertEquals(config.toString(), back.toString());
        assertEquals(config.toString(), config.clone().toString());

        call = new OkHttpClient().newCall(new Request.Builder().url("http://" + mServer.webAddress()
                + "/appli/getStartInfo?appliId=app-vrm-1&taskId=task-vrm-1&clientMac=" + MAC).build());
        enter.onResponse(call, call.execute());
        assertEquals(0, next(EnterAppliInfo.Config.class).noOperationTimeout);
    }

    @Test
    public void taskInfoGivesTheTaskRecord() throws Exception {
        new GetTask(new GetTask.Callback() {
            public void onSuccess(String data) { ok(data); }
            public void onFail(String message) { fail(message); }
        }).dorequest("task-vr-1");
        // The task record arrives as raw JSON text, so the check is a substring match.
        assertTrue(next(String.class).contains("\"vrPort\":9944"));
    }

    @Test
    public void clientInfoReportReachesTheServer() throws Exception {
        new GetClientInfo(new GetClientInfo.Callback() {
            public void onSuccess() { ok("reported"); }
            public void onFail(String message) { fail(message); }
        }).dorequest("task-sr-1", "app-sr-1", "region-local", "SIM", "Android", "15", "Pixel 8");
        mEvents.next();
        assertTrue(mServer.records().contains("clientInfo task=task-sr-1 appli=app-sr-1 prodType=SIM client=Android device=Pixel 8"));
    }

    @Test
    public void versionInfoFillsItsBean() throws Exception {
        new GetVersionInfo(new GetVersionInfo.Callback() {
            public void onSuccess(VersionInfoBean data) { ok(data); }
            public void onFail(String message) { fail(message); }
        }).dorequest();
        VersionInfoBean bean = next(VersionInfoBean.class);
        assertEquals("3.2.7.0", bean.getVersion());
        assertEquals("M-0001", bean.getMId());
    }

    @Test
    public void regionsFillTheirBeanList() throws Exception {
        new GetRenderServer(new GetRenderServer.Callback() {
            public void onSuccess(RenderServerBean message) { ok(message); }
            public void onFail(String message) { fail(message); }
        }).dorequest();
        RenderServerBean bean = next(RenderServerBean.class);
        assertEquals(2, bean.getResult().size());
        assertEquals("Lab", bean.getResult().get(1).getRegionName());
    }

    @Test
    public void clientGoesOnlineThenOffline() throws Exception {
        ClientOnline.Callback callback = new ClientOnline.Callback() {
            public void onSuccess(String result) { ok(result); }
            public void onFail(String msg) { fail(msg); }
        };
        new ClientOnline(callback).dorequest(MAC);
        // Going online answers with the client id c-1, and going offline answers with the same id.
        assertEquals("c-1", next(String.class));
        new ClientOffline(new ClientOffline.Callback() {
            public void onSuccess(String result) { ok(result); }
            public void onFail(String msg) { fail(msg); }
        }).dorequest(MAC);
        assertEquals("c-1", next(String.class));
        List<String> records = mServer.records();
        // The records show online before the last offline, which confirms the order in which the
        // server received them.
        assertTrue(records.indexOf("online c-1") < records.lastIndexOf("offline c-1"));
    }

    @Test
    public void resourceReportIsRecorded() throws Exception {
        new ReportResource(new ReportResource.Callback() {
            public void onSuccess(String localUrl) { ok(localUrl); }
            public void onFail(String msg) { fail(msg); }
        }).dorequest(MAC, "brand", "8G", "3G", "128G", "20G", "0", "0", "80", "60", "70");
        assertTrue(next(String.class).startsWith("report-"));
        // The record puts the memory as used over total: the fourth argument "3G" over the second
        // "8G", and the battery from "80".
        assertTrue(mServer.records().contains("resource c-1 mem=3G/8G battery=80"));
    }

    @Test
    public void captchaThenLoginThenCredential() throws Exception {
        String[] captchaId = new String[1];
        GetCaptcha.Callback captcha = new GetCaptcha.Callback() {
            // Two success forms: type "1" gives a data URL string and type "0" gives raw PNG
            // bytes; both keep the captcha id for the login.
            public void onSuccess(byte[] res, String capid) { captchaId[0] = capid; ok(res); }
            public void onSuccess(String res, String capid) { captchaId[0] = capid; ok(res); }
            public void onFail(String message) { fail(message); }
        };
        new GetCaptcha(captcha).getcaptcha("1");
        assertTrue(next(String.class).startsWith("data:image/png;base64,"));
        new GetCaptcha(captcha).getcaptcha("0");
        byte[] png = next(byte[].class);
        // The first four bytes must be the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));

        DoLogin.Callback login = new DoLogin.Callback() {
            public void onSuccess(LoginBean res) { ok(res); }
            public void onFail(String message) { fail(message); }
        };
        new DoLogin(login).dorequest("admin", "admin123", mServer.captchaAnswer(captchaId[0]), captchaId[0]);
        LoginBean bean = next(LoginBean.class);
        assertEquals("admin", bean.getLoginId());

        new GetCredential(new GetCredential.Callback() {
            public void onSuccess(CredentialBean message) { ok(message); }
            public void onFail(String message) { fail(message); }
        }).doget(bean.getToken());
        assertEquals("Administrator", next(CredentialBean.class).getUserName());

        // A wrong captcha answer makes the login fail with the server's message.
        new DoLogin(login).dorequest("admin", "admin123", "0000", captchaId[0]);
        assertEquals("fail captcha mismatch", mEvents.next());
    }

    @Test
    public void runModeFillsItsBean() throws Exception {
        new GetRunMode(new GetRunMode.Callback() {
            public void onSuccess(GetRunModeBean isrun) { ok(isrun); }
            public void onFail(String message) { fail(message); }
        }).dorequest("00:11:22:33:44:66");
        assertEquals("app-vr-1", next(GetRunModeBean.class).getResult().getAppliId());
    }

    @Test
    public void roomCodesAreNew() throws Exception {
        RoomCode.Callback callback = new RoomCode.Callback() {
            public void onSuccess(String roomCode) { ok(roomCode); }
            public void onFail(String msg) { fail(msg); }
        };
        // The callback can be passed either to the constructor or to getRoomCode.
        new RoomCode(callback).getRoomCode(null);
        String first = next(String.class);
        new RoomCode().getRoomCode(callback);
        // Each code is six digits, and two requests in a row give different codes.
        assertTrue(first.matches("\\d{6}") && !first.equals(next(String.class)));
    }

    @Test
    public void heartbeatAnswersTheClientStatus() throws Exception {
        new GetClientHeartbeat(new GetClientHeartbeat.Callback() {
            public void onSuccess(String data) { ok(data); }
            public void onFail(String message) { fail(message); }
        }).dorequest("00:11:22:33:44:77");
        // The client with the mac ending in 77 is reported as offline.
        assertEquals("offline", next(String.class));
    }

    @Test
    public void errorLogIsRecorded() throws Exception {
        new LogError(new LogError.Callback() {
            public void onSuccess(String data) { ok(data); }
            public void onFail(String message) { fail(message); }
        }).dorequest("E42", "decoder stalled", "{}", MAC);
        assertEquals("logged E42", next(String.class));
        assertTrue(mServer.records().contains("error E42 decoder stalled from " + MAC));
    }

    @Test
    public void clientSearchSignedAndByAppType() throws Exception {
        GetClientSearch search = new GetClientSearch(new GetClientSearch.Callback() {
            public void onSuccess(List<ClientListItem> clist) { ok(clist); }
            public void onPageInfoChange(PageInfo pageInfo) { }
            public void onFail(String message) { fail(message); }
        });
        // Signed with the admin key and secret, the search returns three clients.
        search.dorequest("admin-key", "admin-secret");
        assertEquals(3, next(List.class).size());
        search.dorequest("admin-key", "wrong-secret");
        assertEquals("fail signature mismatch", mEvents.next());

        // A VR manager with an empty key and secret; getAppliListSync then lists only the single
        // client of that app type.
        CloudlarkManager.instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_VR, "", "");
        search.getAppliListSync();
        List<?> vr = next(List.class);
        assertEquals(1, vr.size());
        assertEquals("Stage", ((ClientListItem) vr.get(0)).getClientName());
    }

    @Test
    public void serverImagesDecodeToBitmaps() throws Exception {
        new BitmapLoader(BitmapLoader.IMAGE_START_LOGO).getBitmap(new BitmapLoader.Callback() {
            public void onSuccess(Bitmap bitmap) { ok(bitmap); }
            public void onFail(String errMsg) { fail(errMsg); }
        });
        Bitmap bitmap = next(Bitmap.class);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }

    @Test
    public void callhttpDeliversBeansToTheHandler() throws Exception {
        HandlerThread thread = new HandlerThread("replies");
        thread.start();
        // Callhttp delivers each parsed bean on this handler's thread as msg.obj, with the first
        // constructor argument as what.
        Handler handler = new Handler(thread.getLooper(), msg -> {
            mLast = msg.obj;
            mEvents.add("ok " + msg.what + "/" + msg.arg1 + "/" + msg.obj.getClass().getSimpleName());
            return true;
        });
        String base = "http://" + mServer.webAddress();
        // Extra string arguments are sent as name and value pairs; here the mac ending in 77 maps
        // to app-sr-2.
        new Callhttp(1, RuntimeEnvironment.getApplication(), GetRunModeBean.class, handler, base + "/client/getRunMode",
                "clientMac", "00:11:22:33:44:77");
        assertEquals("app-sr-2", next(GetRunModeBean.class).getResult().getAppliId());
        new Callhttp(2, RuntimeEnvironment.getApplication(), RenderServerBean.class, handler, base + "/renderServer/regionList");
        assertEquals(2, next(RenderServerBean.class).getResult().size());
        // The form with a second int sets arg1, so the event reads 3/7.
        new Callhttp(3, 7, RuntimeEnvironment.getApplication(), GetRunModeBean.class, handler,
                base + "/client/getRunMode?clientMac=00:11:22:33:44:66");
        String event = mEvents.next();
        assertEquals("ok 3/7/GetRunModeBean", event);
        // Stops the reply thread once all three replies have arrived.
        thread.quitSafely();
    }
}
