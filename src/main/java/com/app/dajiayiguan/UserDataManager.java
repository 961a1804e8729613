/*
 * Keeps the signed-in user's profile, session id and push-message state in one shared instance.
 * That state is backed by a JSON file whose top level holds success, jsessionid and a data array
 * with the profile at index 0. savePwd and saveLoginData edit that file and then call
 * loadUserData, which copies the profile into fields read by the getters; onExitForSafe strips the
 * login credentials from the file. The class also builds storage paths on external storage, caches
 * bitmaps with a '~' marker file, posts survey and department requests to API_PATH, and turns the
 * flat department list into a tree rooted at id 0.
 */
package com.app.dajiayiguan;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {
    
    /**
     * Read from the server.url system property when it is set, otherwise the fixed default.
     * API_PATH and SERVER_PATH are built from it once when the class loads, so assigning
     * SERVER_URL later does not change them.
     */
    public static String SERVER_URL = System.getProperty("server.url", "http://203.0.113.10:80");
    public static String API_PATH = SERVER_URL + "/medical/api/1.0/";
    public static String SERVER_PATH = SERVER_URL + "/";

    
    
    public static final int AMOUNT_ONE_PAGE = 20;
    static final boolean TEST_MODE = false;
    
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static UserDataManager instance = null;
    /**
     * Last push payload, set by setPushMsgContent.
     */
    private JSONObject pushMsgContent = null;
    private JSONObject loginData = null;
    /**
     * Callback run on each setPushMsgContent call; null means no callback is run.
     */
    public Runnable runnable=null;
    /**
     * True after a push message arrives, until a caller clears it with setNewPushMsg(false).
     */
    private boolean newMsg = false;
    /**
     * Empty until loadUserData reads jsessionid from the stored file; appended to request URLs as
     * a ;jsessionid= path parameter.
     */
    private String sessionid = "";
    private String id;
    private String username;
    private String username_login;
    private String password;
    private String password_login;
    private String realname;
    private Integer sex;
    private String mobile;
    private String email;
    private String qq;
    private String cardId;
    private String birthday;
    private String nickname;
    private String age;
    private String hospital;
    private String deparment;
    private String office;
    private String education;
    private String specialty;
    private String arealCode;
    private String postalCode;
    private String type;
    private String bak;
    private String auth;
    private String status;
    private String regiestTime;
    private String logintime;
    private String origin;
    private String ip;
    private String inviteUserid;
    private String address;
    private String province;
    private String city;
    private String area;
    /**
     * Root of the department tree, given id 0 and filled with nested children arrays by
     * requestForDepartmentInfo.
     */
    private JSONObject departmentInfoObj = new JSONObject();
    /**
     * Flat department list from the last successful response; its element objects are the same
     * ones linked into the tree, so they also carry children.
     */
    private JSONArray departmentInfoArray = new JSONArray();
    private String channelId;
    
    private static final String USER_DATA_FILE_NAME = "userinfo.dat";
    
    public static UserDataManager getInstance() {
        if(instance==null){
            instance = new UserDataManager();
        }
        return instance;
    }
    
    public JSONObject getLoginData(){return loginData;}
    
    /**
     * Writes pwd as password_login into the stored profile and reloads the fields. Does nothing
     * when the file is empty or its success flag is false, and only prints the error for malformed
     * JSON.
     */
    public void savePwd(String pwd){
        String userData = readUserInfoFromLocalFile();
        if(userData==null||userData.length()==0){
            return;
        }
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success){//成功
                JSONArray ary = dataObj.optJSONArray("data");
                JSONObject userInfo = ary.optJSONObject(0);
                userInfo.put("password_login", pwd);
                saveUserInfoToLocalFile(dataObj.toString());
                loadUserData();
            }else{
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void saveLoginData(JSONObject ld){
        String userData = readUserInfoFromLocalFile();
        if(userData==null||userData.length()==0){
            return;
        }
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success){//成功
                JSONArray ary = dataObj.optJSONArray("data");
                
                // Replaces the profile at index 0 with ld rather than merging, so any key absent
                // from ld is dropped from the file.
                ary.put(0, ld);
                dataObj.put("data", ary);
                saveUserInfoToLocalFile(dataObj.toString());
                
                loadUserData();//直接重新加载
                
            }else{
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Parses the stored file and returns the whole top-level object, not only the profile. Returns
     * null on an empty file, success false or bad JSON, and in those cases leaves every field with
     * its earlier value.
     */
    public JSONObject loadUserData(){
        String userData = readUserInfoFromLocalFile();
        if(userData==null||userData.length()==0){
            return null;
        }
        JSONObject dataObj = null;
        JSONObject obj = null;
        try {
            dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success){//成功
                // optString yields an empty string when jsessionid is absent, so the session id
                // then becomes empty rather than null.
                sessionid = dataObj.optString("jsessionid");
                JSONArray ary = dataObj.optJSONArray("data");
                obj = ary.optJSONObject(0);
                loginData = obj;
            }else{
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        // Missing keys come back as empty strings; for example, after onExitForSafe removed
        // password_login, a reload sets password_login to "" instead of null.
        id = obj.optString("id");
        username = obj.optString("username");
        username_login = obj.optString("username_login");
        password = obj.optString("password");
        password_login = obj.optString("password_login");
        realname = obj.optString("realname");
        cardId = obj.optString("cardId");
        mobile = obj.optString("mobile");
        email = obj.optString("email");
        qq = obj.optString("qq");
        // optInt gives 0 when sex is missing or not numeric.
        sex = obj.optInt("sex");
        birthday = obj.optString("birthday");
        nickname = obj.optString("nickname");
        age = obj.optString("age");
        hospital = obj.optString("hospital");
        deparment = obj.optString("deparment");
        office = obj.optString("office");
        education = obj.optString("education");
        specialty = obj.optString("specialty");
        arealCode = obj.optString("arealCode");
        postalCode = obj.optString("postalCode");
        type = obj.optString("type");
        bak = obj.optString("bak");
        auth = obj.optString("auth");
        status = obj.optString("status");
        regiestTime = obj.optString("regiestTime");
        logintime = obj.optString("logintime");
        origin = obj.optString("origin");
        ip = obj.optString("ip");
        inviteUserid = obj.optString("inviteUserid");
        address = obj.optString("address");
        province = obj.optString("province");
        city = obj.optString("city");
        area = obj.optString("area");
        
        return dataObj;
    }
    
    /**
     * Loads the file, removes username_login, password and password_login from the profile, clears
     * the matching fields and writes the rest back, so the session id and other profile data
     * survive. Does nothing when no valid file is stored.
     */
    public void onExitForSafe(){
        JSONObject dataObj = loadUserData();
        if(dataObj==null){
            return;
        }
        if(dataObj==null||dataObj.length()==0){
            return;
        }
        try {
            JSONArray ary = dataObj.optJSONArray("data");
            JSONObject obj = ary.optJSONObject(0);
            
            obj.remove("username_login");
            obj.remove("password");
            obj.remove("password_login");
            
            // Cleared here so the getters return null right away, without waiting for the next
            // loadUserData.
            username_login = null;
            password = null;
            password_login = null;
            
            saveUserInfoToLocalFile(dataObj.toString());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setPushRunnable(Runnable r){
        runnable=r;
    }
    
    /**
     * The runnable runs before newMsg is set, so inside it isNewPushMsg still reports the previous
     * value while getPushMsgContent already returns msg.
     */
    public void setPushMsgContent(JSONObject msg){
        pushMsgContent = msg;
        if(runnable!=null){
            runnable.run();
        }
        newMsg = true;
    }
    
    public JSONObject getPushMsgContent(){
        return pushMsgContent;
    }
    
    public void setNewPushMsg(boolean flag){
        newMsg = flag;
    }
    
    public boolean isNewPushMsg(){
        return newMsg;
    }
    
    public String getUid(){
        return id;
    }
    
    public String getUserName_login(){
        return username_login;
    }
    
    public String getPassWord_login(){
        return password_login;
    }
    
    public String getUserName(){
        return username;
    }
    
    public String getMobile(){
        return mobile;
    }
    
    public String getRealName(){
        return realname;
    }
    
    public Integer getSex(){
        return sex;
    }
    
    public String getSessionID(){
        return sessionid;
    }
    
    public String getAuth(){
        return auth;
    }
    
    public String getChannelId(){
        return channelId;
    }
    
    public void setChannelId(String chid){
        channelId = chid;
    }
    
    /**
     * Returns <external storage>/data/<package name>/resource without a trailing slash, creating
     * the directories on first use; callers add their own separator.
     */
    public String getSDCardStoragePath(){
        File sdDir = android.os.Environment.getExternalStorageDirectory();
        String fileFullPath = sdDir.toString()+"/data/"+ActivityToolkit.getInstance().getStaticPackageName()+"/resource";
        
        File file = new File(fileFullPath);
        if(!file.exists()){
            file.mkdirs();
        }
        
        return fileFullPath;
    }
    
    /**
     * Unlike the resource path, this one ends in a slash, so file names are appended to it
     * directly.
     */
    public String getCacheStoragePath(){
        String tmpPath=getSDCardStoragePath()+"/cache/";
        File file = new File(tmpPath);
        if(!file.exists()){
            file.mkdirs();
        }
        return tmpPath;
    }
    
    /**
     * Writes bm as JPEG at quality 80 into the cache directory and then creates an empty fileName~
     * marker. Returns null for a null bitmap or on any write error.
     */
    public File saveFileToCache(Bitmap bm, String fileName)
            throws IOException {
        if (bm == null) {
            return null;
        }
        File file = null;
        try {
            String path = getCacheStoragePath();
            file = new File(path + fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();

            // The marker is created only after the image was flushed and closed, so
            // isCacheFileExist reports a file as cached only when its write completed.
            File tmpFile = new File(path + fileName + "~");
            tmpFile.createNewFile();
        } catch (Exception ex) {
            file = null;
            ex.printStackTrace();
        }

        return file;
    }
    
    /**
     * Checks the ~ marker, not the image file itself.
     */
    public boolean isCacheFileExist(String fileName){
        String fileFullPath = getCacheStoragePath()+fileName+"~";
        File f = new File(fileFullPath);
        return f.exists();
    }
    
    // 用户信息含登录密码，只存在应用私有目录，不放存储卡
    public void saveUserInfoToLocalFile(String data){
        String fileFullPath = ActivityToolkit.getInstance().getFilesDir()+"/"+USER_DATA_FILE_NAME;
        PBFileUtil.writeTextToFile(fileFullPath, data);
    }
    
    /**
     * Returns the text saved by saveUserInfoToLocalFile; the callers in this class treat null or
     * empty as no stored user.
     */
    public String readUserInfoFromLocalFile(){
        String fileFullPath = ActivityToolkit.getInstance().getFilesDir()+"/"+USER_DATA_FILE_NAME;
        return PBFileUtil.readTextFromFile(fileFullPath);
    }
    
    /**
     * Same marker scheme as isCacheFileExist but in the resource directory; for example, a.pdf
     * counts as present only when a.pdf~ exists there.
     */
    public boolean isFileExists(String fileName){
        String fileFullPath = getSDCardStoragePath()+"/"+fileName+"~";
        File f = new File(fileFullPath);
        return f.exists();
    }
    
    public String getLocalFileFullPath(String fileName){
        String fileFullPath = getSDCardStoragePath()+"/"+fileName;
        return fileFullPath;
    }
    
    /**
     * Builds <external storage>/Download/fileName, creating the Download directory if it is
     * absent.
     */
    public String getLocalDownloadFullPath(String fileName){
        File sdDir = android.os.Environment.getExternalStorageDirectory();
        String fileFullPath = sdDir.toString()+"/Download";
        
        File file = new File(fileFullPath);
        if(!file.exists()){
            file.mkdirs();
        }
        
        fileFullPath += "/";
        fileFullPath += fileName;
        
        return fileFullPath;
    }
    
    public JSONObject getDepartmentInfo(){
        return departmentInfoObj;
    }
    
    public JSONArray getDepartmentArray(){
        return departmentInfoArray;
    }
    
    /**
     * Reports survey_no to survey/survey_user under the current session; the reply is only logged
     * and failures are only printed.
     */
    public void postShareSurveyEvent(String survey_no){
        RequestParams params = new RequestParams();
        params.put("survey_no", survey_no);
        
        String api = "survey/survey_user";
        
        PBHttpHelper.post(API_PATH +api + ";jsessionid=" + getSessionID(), params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().logDebug("sharsurvey:"+data);
            }
            
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }
    
    /**
     * Fetches the department list without a session id. On success it stores the flat array and
     * rebuilds the tree under departmentInfoObj; on failure it tries again after 5 seconds,
     * repeating until a request succeeds.
     */
    public void requestForDepartmentInfo(){
        PBHttpHelper.post(API_PATH + "department/get_department", null, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String data) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                boolean success = obj.optBoolean("success");
                if (success) {
                    JSONArray dataAry = obj.optJSONArray("data");
                    try {
                        // Root id 0 matches departments whose pid is 0 or missing, since optInt
                        // defaults to 0.
                        departmentInfoObj.put("id", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    departmentInfoArray = dataAry;
                    
                    convertArrayToDict(departmentInfoObj, dataAry);
                }
            }
            
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                // The Handler is tied to the looper of the thread running this callback, and the
                // retry runs there.
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        requestForDepartmentInfo();
                    }
                    
                }, 5000);
            }
        });
    }
    
    /**
     * Appends to parentObj's children every element whose pid equals parentObj's id, then recurses
     * into each child. For example, [{id 1,pid 0},{id 2,pid 1},{id 3,pid 0}] gives root children
     * [1, 3] and element 1 children [2]. Each level scans the whole flat array, so work grows with
     * list size times the number of tree nodes.
     */
    private void convertArrayToDict(JSONObject parentObj,JSONArray dataOriginAry){
        int id_root = parentObj.optInt("id");
        for(int i=0;i<dataOriginAry.length();i++){
            JSONObject elemObj = dataOriginAry.optJSONObject(i);
            int pid_elem = elemObj.optInt("pid");
            if(pid_elem==id_root){
                JSONArray ary = parentObj.optJSONArray("children");
                if(ary==null){
                    ary = new JSONArray();
                    try {
                        parentObj.putOpt("children", ary);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ary.put(elemObj);
            }
        }
        JSONArray childrenAry = parentObj.optJSONArray("children");
        if(childrenAry==null||childrenAry.length()==0){
            return;
        }
        // Children added above are the same objects as in dataOriginAry, so the nesting shows
        // through both the tree and the flat array.
        for(int i=0;i<childrenAry.length();i++){
            JSONObject elemObj = childrenAry.optJSONObject(i);
            
            convertArrayToDict(elemObj, dataOriginAry);
        }
        
    }
    
    /**
     * Formats epoch milliseconds in the device time zone as yyyy-MM-dd HH:mm; for example, 0 in
     * UTC gives 1970-01-01 00:00. Returns an empty string if formatting throws.
     */
    public String convertTime2DateFormat(long time) {
        String s= "";
        try {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm");
            s = simpleDateFormat.format(date);
        } catch (Exception e) {

        }
        return s;
    }
    /**
     * Same as convertTime2DateFormat but with month and day only; for example, 0 in UTC gives
     * 01-01.
     */
    public String convertTime2DateFormat2(long time) {
        String s= "";
        try {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "MM-dd");
            s = simpleDateFormat.format(date);
        } catch (Exception e) {

        }
        return s;
    }
}
