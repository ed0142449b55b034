/*
 * Hosts child activities inside a two-level radio-button tab bar: the top group picks info or
 * settings, the second group picks one of five screens, and the chosen screen is started through
 * the LocalActivityManager with its decor view placed in the content layout. Broadcasts from the
 * core and retrieve services arrive in GroupsReceiver, which either changes views directly or
 * posts messages to mHandler. Step-change messages are queued, and a 500 ms timer drains the
 * queue, drops consecutive duplicates and forwards each entry to children that implement
 * CmdInterface. Tab choices are saved to SharedPreferences on pause and restored on resume; a
 * saved server triggers a background handshake behind a progress dialog. The listeners and content
 * helpers go through the static groups field, so they rely on onCreate having set it.
 */
package mr.ultrasound.medsightpad.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.iretrieve.IRetrieve;
import mr.ultrasound.medsightpad.iretrieve.ServerList;
import mr.ultrasound.medsightpad.main.CmdInterface.RetrieveStatus;
import mr.ultrasound.medsightpad.player.LibChecker;
import mr.ultrasound.medsightpad.setting.About;
import mr.ultrasound.medsightpad.setting.Setting;
import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;
import mr.ultrasound.medsightpad.taskmanage.TaskManage;
import mr.ultrasound.medsightpad.tool.MyToast;

/**
 * 主框架界面
 * Tab1是自定义标题栏，Tab2是内容视图栏，且Tab2 = Tab21 + Tab22。
 */
public class Groups extends ActivityGroup implements PopupWindow.OnDismissListener
{
    public static final String TAG = "MedSight";
    private static final String Name = "mr.ultrasound.medsightpad.main.Groups";
    public static final String connectivity_changed = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Built from the package prefix of Name: substring up to and including the last dot gives
     * "mr.ultrasound.medsightpad.main.", and appending "iStation" gives the full key.
     */
    private static String ID_ISTATION = Name.substring(0, Name.lastIndexOf(".") + 1) + "iStation";
    /**
     * These ids are the LocalActivityManager keys that setContent, updateContent and updateUI use
     * to start or look up each child activity, so a child started under one id is found again
     * under the same id.
     */
    private static String ID_IRETRIEVE = "mr.ultrasound.medsightpad.iretrieve.iRetrieve";
    private static String ID_IDOWNLOAD = "mr.ultrasound.medsightpad.taskmanage.iDownload";
    private static String ID_ISETTING = "mr.ultrasound.medsightpad.setting.iSetting";
    private static String ID_IABOUT = "mr.ultrasound.medsightpad.setting.iAbout";
    /**
     * GroupsReceiver listens for this action and calls onBackPressed, so a child screen can
     * trigger the double-press exit by broadcasting it.
     */
    public static final String BACK_PRESSED = Name + ".back_pressed";
    /**
     * Whole seconds since the epoch, used by onBackPressed to detect a second press; static, so
     * the value is shared by every instance.
     */
    static long last_sec = 0;
    static long cur_sec = 0;
    
    //---------define controllers on page---------
    private LinearLayout tab1_title;
    private ImageView logo;
    
    // tab1
    private RadioGroup tab1_list;
    private RadioButton info_mode;
    private RadioButton setting_mode;
    private TextView tab1_local_remote;
    private Button signal;
    
    // tab2
    private FrameLayout tab2_container;
    // ----tab21--------
    private LinearLayout tab2_info_mode;
    private RadioGroup tab2_info_list;
    private RadioButton tab2_info_local;
    private RadioButton tab2_info_remote;
    private RadioButton tab2_info_downloading;
    private Button tab2_info_find;
    private Button tab2_info_delete;
    private Button tab2_info_download;
    private Button tab2_info_proc;
    // ----tab22--------
    private LinearLayout tab2_setting_mode;
    private RadioGroup tab2_setting_list;
    private RadioButton tab2_setting_config;
    private RadioButton tab2_setting_version;
    private LinearLayout content;
    
    //---------define variables----------
    private PopupWindow popupWindow = null;
    private GroupsReceiver mainReceiver = null;
    /**
     * Set in onCreate; the click listeners, assembleContent and updateUI reach the
     * LocalActivityManager through this field.
     */
    public static ActivityGroup groups = null;
    // tab2是跟随tab1的变化而显示不同的内容，因此tab2会记录tab1对应的状态
    private int tab1_list_which_item = -1;
    private int tab2_info_list_which_item = -1;
    private int tab2_setting_list_which_item = -1;
    /**
     * Numeric codes that drive setContent and are persisted: tab1 uses 1 = info, 2 = settings;
     * info uses 1 = local, 2 = remote, 3 = downloading; settings uses 1 = config, 2 = version.
     */
    private int tab1_item = 1;
    private int tab2_info_item = 1;
    private int tab2_setting_item = 1;
    /**
     * SharedPreferences keys written by savePageInfo and read back by restorePageInfo.
     */
    public static final String TAB1_ITEM = "tab1_list_which_item";
    public static final String TAB2_INFO_ITEM = "tab2_info_which_item";
    public static final String TAB2_SETTING_ITEM = "tab2_setting_which_item";
    /**
     * Broadcast action for enabling or disabling the action buttons; WHICH_ICON selects 1 find, 2
     * delete, 3 download or 4 proc, and WHICH_ICON_ENABLED carries the new state.
     */
    public static final String UPDATE_ICON = "mr.ultrasound.medsightpad.main.Groups.updateIcon";
    public static final String WHICH_ICON = "which_icon";
    public static final String WHICH_ICON_ENABLED = "which_icon_enabled";
    
    /**
     * Built in initUpdateIntf; the UPDATE_ICON branch of the receiver goes through it to reach the
     * four buttons.
     */
    UpdateInterface updateIntf = null;
    
    //---------define message----------
    private static final int Groups_Msg_Begin = 10;
    private static final int EXAM_STEP_CHANGED = Groups_Msg_Begin + 1;  // step_index, cur_step
    private static final int NEW_CONNECTION = Groups_Msg_Begin + 2; // error_code
    private static final int NET_DISCONNECTED = Groups_Msg_Begin + 3;
    private static final int PERMISSION_CHANGED = Groups_Msg_Begin + 4;
    private static final int EXAM_START_DOWNLOAD_MSG = Groups_Msg_Begin + 5;    // NetTaskPatInfo NetTaskPatInfo
    private static final int EXAM_START_DOWNLOAD_FINISHED = Groups_Msg_Begin + 6;   // NetTaskPatInfo NetTaskPatInfo

    //0-100表示当前压尺，负值：-1已下载完毕，-2表示下载失败，-3表示数据对应的不是当前病人的
    private Queue<StepChangeInfo> StepChangeQueue = new LinkedList<StepChangeInfo>();
    /**
     * Fires timer_task every 500 ms, starting 3 s after onCreate; onDestroy cancels it.
     */
    Timer timer = new Timer();
    private static final int UPDATE_EXAMCHANGE_TO_UI = Groups_Msg_Begin + 7;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the library check returns false, onCreate returns before the layout, listeners,
        // receiver and timer are set up.
        if (!LibChecker.checkVitamioLibs(this, getClass().getName(),
                R.string.initializing, !MCoreService.hasStarted()))
            return;

        // Assigned before init and addListeners, because the listeners and assembleContent reach
        // the activity manager through this field.
        groups = this;

        setContentView(R.layout.groups);
        init();
        addListeners();
        // Registered after init because the receiver's branches write to views that init has
        // looked up.
        setupReceiver();

        timer.schedule(timer_task, 3000, 500);
    }
    
    /**
     * Looks up every view once, records which radio button each group starts with, and sets the
     * initial button enable states.
     */
    private void init()
    {
        tab1_title = (LinearLayout) findViewById(R.id.tab1_title);
        logo = (ImageView) findViewById(R.id.logo);
        
        // tab1
        tab1_list = (RadioGroup) findViewById(R.id.tab1_list);
        info_mode = (RadioButton) findViewById(R.id.info_mode);
        setting_mode = (RadioButton) findViewById(R.id.setting_mode);
        tab1_local_remote = (TextView) findViewById(R.id.tab1_local_remote);
        tab1_list_which_item = tab1_list.getCheckedRadioButtonId();
        
        // tab2
        tab2_container = (FrameLayout) findViewById(R.id.tab2_container);
        // ----tab21--------
        tab2_info_mode = (LinearLayout) findViewById(R.id.tab2_info_mode);
        tab2_info_list = (RadioGroup) findViewById(R.id.tab2_info_list);
        tab2_info_local = (RadioButton) findViewById(R.id.tab2_info_local);
        tab2_info_remote = (RadioButton) findViewById(R.id.tab2_info_remote);
        tab2_info_downloading = (RadioButton) findViewById(R.id.tab2_info_downloading);
        tab2_info_find = (Button) findViewById(R.id.tab2_info_find);
        tab2_info_delete = (Button) findViewById(R.id.tab2_info_delete);
        tab2_info_download = (Button) findViewById(R.id.tab2_info_download);
        tab2_info_proc = (Button) findViewById(R.id.tab2_info_proc);
        tab2_info_list_which_item = tab2_info_list.getCheckedRadioButtonId();
        
        // ----tab22--------
        tab2_setting_mode = (LinearLayout) findViewById(R.id.tab2_setting_mode);
        tab2_setting_list = (RadioGroup) findViewById(R.id.tab2_setting_list);
        tab2_setting_config = (RadioButton) findViewById(R.id.tab2_setting_config);
        tab2_setting_version = (RadioButton) findViewById(R.id.tab2_setting_version);
        tab2_setting_list_which_item = tab2_setting_list.getCheckedRadioButtonId();
        
        content = (LinearLayout) findViewById(R.id.content);
        signal = (Button) findViewById(R.id.signal);

        initUpdateIntf();
    }
    
    /**
     * Each radio group first records the new choice through its switchTo method and then rebuilds
     * the content without a forced refresh; the four action buttons forward to the current child
     * only when it implements CmdInterface.
     */
    private void addListeners()
    {
        tab1_list.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                tab1SwitchTo(checkedId);
                setContent(false);
            }
        });

        OnClickListener signal_action = new OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens ServerList as a standalone activity; its result comes back as the
                // ConnectSuccessfully broadcast handled in GroupsReceiver.
                popupWindow = null;
                Intent i = new Intent(Groups.this, ServerList.class);
                Groups.this.startActivity(i);
            }
        };
        tab1_local_remote.setOnClickListener(signal_action);
        signal.setOnClickListener(signal_action);

        tab2_info_list.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                tab2InfoSwitchTo(checkedId);
                setContent(false);
            }
        });

        tab2_setting_list.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                tab2SettingSwitchTo(checkedId);
                setContent(false);
            }
        });

        tab2_info_find.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The same forwarding pattern repeats for delete, download and proc: the current
                // child gets the command, and a child without CmdInterface ignores it.
                LocalActivityManager manager = groups.getLocalActivityManager();
                Activity activity = manager.getCurrentActivity();
                if (activity != null && activity instanceof CmdInterface)
                    ((CmdInterface) activity).find(v);
            }
		});

        tab2_info_delete.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                LocalActivityManager manager = groups.getLocalActivityManager();
                Activity activity = manager.getCurrentActivity();
                if (activity != null && activity instanceof CmdInterface)
                    ((CmdInterface) activity).delete();
            }
		});

        tab2_info_download.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                LocalActivityManager manager = groups.getLocalActivityManager();
                Activity activity = manager.getCurrentActivity();
                if (activity != null && activity instanceof CmdInterface)
                    ((CmdInterface) activity).download();
            }
		});

        tab2_info_proc.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                LocalActivityManager manager = groups.getLocalActivityManager();
                Activity activity = manager.getCurrentActivity();
                if (activity != null && activity instanceof CmdInterface)
                    ((CmdInterface) activity).procPhoto();
            }
		});
	}
    
    /**
     * Starts ServerList inside the local activity manager under the key "ServerList" and returns
     * its decor view prepared for focus, or null when no window comes back.
     */
    private View getServerListView()
    {
        Intent i = new Intent(Groups.this, ServerList.class);
        Window w = groups.getLocalActivityManager().startActivity("ServerList", i);
        View v2 = null;
        if (null != w)	v2 = w.getDecorView();

        if (null != v2)
        {	// 确保view对象有效
            v2.setVisibility(View.VISIBLE);
            v2.setFocusableInTouchMode(true);
            ((ViewGroup) v2).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        return v2;
    }

    /**
     * mode is a radio button view id. A known id sets tab1_item and shows the matching
     * second-level bar; any other id is still recorded but leaves tab1_item and the bars
     * unchanged.
     */
    private void tab1SwitchTo(int mode)
    {
        tab1_list_which_item = mode;
        switch (mode)
        {
            case R.id.info_mode:
                tab1_item = 1;
                tab2_setting_mode.setVisibility(View.GONE);
                tab2_info_mode.setVisibility(View.VISIBLE);
                tab2_container.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_mode:
                tab1_item = 2;
                tab2_info_mode.setVisibility(View.GONE);
                tab2_setting_mode.setVisibility(View.VISIBLE);
                tab2_container.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Local shows find, delete and proc; remote shows find and download; downloading hides all
     * four. Visibility is the only change here, while the enabled state is set separately through
     * updateIntf.
     */
    private void tab2InfoSwitchTo(int mode)
    {
        tab2_info_list_which_item = mode;
        switch (mode)
        {
            case R.id.tab2_info_local:
                tab2_info_item = 1;
                tab2_info_download.setVisibility(View.GONE);
                tab2_info_delete.setVisibility(View.VISIBLE);
                tab2_info_find.setVisibility(View.VISIBLE);
                tab2_info_proc.setVisibility(View.VISIBLE);
                break;
            case R.id.tab2_info_remote:
                tab2_info_item = 2;
                tab2_info_delete.setVisibility(View.GONE);
                tab2_info_proc.setVisibility(View.GONE);
                tab2_info_download.setVisibility(View.VISIBLE);
                tab2_info_find.setVisibility(View.VISIBLE);
                break;
            case R.id.tab2_info_downloading:
                tab2_info_item = 3;
                tab2_info_delete.setVisibility(View.GONE);
                tab2_info_download.setVisibility(View.GONE);
                tab2_info_find.setVisibility(View.GONE);
                tab2_info_proc.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Only records the setting code; the screen itself changes when the caller runs setContent.
     */
    private void tab2SettingSwitchTo(int mode)
    {
        tab2_setting_list_which_item = mode;
        switch (mode)
        {
            case R.id.tab2_setting_config:
                tab2_setting_item = 1;
                break;
            case R.id.tab2_setting_version:
                tab2_setting_item = 2;
                break;
            default:
                break;
        }
    }		

    /**
     * Start state: find enabled, delete, download and proc disabled until a child sends
     * UPDATE_ICON broadcasts that change them.
     */
    private void initUpdateIntf()
    {
        updateIntf = new UpdateInterface()
        {
            public void updateFindStatus(boolean en)
            {
                tab2_info_find.setEnabled(en);
            }

            public void updateDeleteStatus(boolean en)
            {
                tab2_info_delete.setEnabled(en);
            }

            public void updateDownloadStatus(boolean en)
            {
                tab2_info_download.setEnabled(en);
            }

            public void updateProcStatus(boolean en)
            {
                tab2_info_proc.setEnabled(en);
            }
        };

        tab2_info_find.setEnabled(true);
        tab2_info_delete.setEnabled(false);
        tab2_info_download.setEnabled(false);
        tab2_info_proc.setEnabled(false);
    }

    /**
     * TaskManage is started under ID_IDOWNLOAD first, so the download child exists for task and
     * step messages even while another tab is shown. restorePageInfo then loads the saved codes,
     * and resumeContent checks the matching radio buttons; setChecked on a button that was not
     * checked fires its group's listener, which rebuilds the content.
     */
    protected void onResume()
    {
        // 打开iDownload页面
        super.onResume();
        Intent intent = new Intent(this, TaskManage.class);
        groups.getLocalActivityManager().startActivity(ID_IDOWNLOAD, intent);
        restorePageInfo();
        initSoftwareEnv2();
        resumeContent();
        updateCtrlText();
    }
    
    // support multi-language
    private void updateCtrlText()
    {
        tab2_info_local.setText(R.string.tab2_info_local);
        tab2_info_remote.setText(R.string.tab2_info_remote);
        tab2_info_downloading.setText(R.string.tab2_info_downloading);
        tab2_setting_config.setText(R.string.tab2_setting_config);
        tab2_setting_version.setText(R.string.tab2_setting_version);
    }

    /**
     * Gathers every action this screen reacts to into one filter and one receiver.
     */
    private void setupReceiver()
    {
        IntentFilter filter = new IntentFilter("mr.ultrasound.medsightpad.iretrieve.ServerList.ConnectSuccessfully");
        filter.addAction("mr.ultrasound.medsightpad.iretrieve.RetrieveService.NewProgress");
        filter.addAction(UPDATE_ICON);
        filter.addAction("mr.ultrasound.medsightpad.main.MCoreService.NetOrPermission");
        filter.addAction("mr.ultrasound.medsightpad.main.MCoreService.StepChanged");
        filter.addAction("mr.ultrasound.medsightpad.main.MCoreService.TaskChanged");
        filter.addAction("mr.ultrasound.medsightpad.main.MCoreService.TaskFinished");
        filter.addAction(BACK_PRESSED);
        filter.addAction(connectivity_changed);

        mainReceiver = new GroupsReceiver();

        // From Android 13 on, an export flag must be passed at registration; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mainReceiver, filter);
        }
    }

    /**
     * Clearing the field makes a second call a no-op instead of a second unregister.
     */
    private void uninstallReceiver()
    {
        if (mainReceiver != null)
        {
            unregisterReceiver(mainReceiver);
            mainReceiver = null;
        }
    }

    /**
     * Each saved code defaults to 1. Without a valid saved server the page drops back to the local
     * station screen and builds it at once; otherwise the handshake result, handled in
     * NEW_CONNECTION, builds the content.
     */
    private void restorePageInfo()
    {
        SharedPreferences settings = getSharedPreferences(Name, Context.MODE_PRIVATE);
        tab1_item = settings.getInt(TAB1_ITEM, 1);
        tab2_info_item = settings.getInt(TAB2_INFO_ITEM, 1);
        tab2_setting_item = settings.getInt(TAB2_SETTING_ITEM, 1);
        
        boolean isServerValid = ServerMng.restoreServerInfo(this.getApplicationContext());
        if(!isServerValid)
        {
            tab1_item = 1;
            tab2_info_item = 1;
            tab2_setting_item = 1;
            tab1_local_remote.setText(R.string.local);
            setContent(false);
        }
        else
        {
            asyncShakeHand(false, ServerMng.getIp(), ServerMng.getName());
        }
    }

    /**
     * Lock object the reconnect thread waits on; the NET_DISCONNECTED case notifies it so the wait
     * can end before its timeout.
     */
    private String syncObj = null;
    /**
     * Non-null while a handshake is in flight; asyncShakeHand checks it so a second request is
     * ignored until NEW_CONNECTION dismisses the dialog.
     */
    private ProgressDialog progressDlg = null;
    /**
     * With the same IP already connected, no thread is started and a success result is posted at
     * once. Otherwise a worker thread optionally says goodbye to the old server, runs shakeHand
     * and posts the error code. In both paths arg2 becomes setContent's force_to_refresh: 0
     * rebuilds normally, and 1 forces IRetrieve to restart.
     */
    private void asyncShakeHand(final boolean disconnect_before, final String ip, final String name)
    {
        if(progressDlg == null)
        {                
            // 如果服务器没变且已连接成功，则无需再连接一次，直接更新视图即可
            if(ServerMng.getIp().equals(ip) && ServerMng.isConnected())
            {
                Message msg = mHandler.obtainMessage(NEW_CONNECTION);
                msg.arg1 = 0;   // success
                msg.arg2 = 0;   // donot update content view.
                mHandler.sendMessage(msg);
            }
            else
            {
                // Indeterminate and not cancelable, so the user waits until NEW_CONNECTION
                // dismisses it.
                progressDlg = ProgressDialog.show(this, "Connecting...", "Please wait...", 
                        true, false);
                new Thread()
                {
                    public void run()
                    {
                        if (disconnect_before)
                        {
                            // A fresh object on each call, so a notify from the handler reaches
                            // only this thread's wait. The wait lasts at most 2200 ms, and an
                            // interrupt is printed and ignored.
                            String lock = new String();
                            syncObj = lock;
                            ServerMng.sayGoodbye();
                            try {
                                synchronized (lock) {
                                    lock.wait(2200);
                                }
                            } catch (Exception e) { e.printStackTrace();}   // wait a moment
                            syncObj = null;
                        }

                        // shakeHand runs on this worker thread, and its result is handed to
                        // mHandler because views may only be changed on the thread that owns them.
                        int error_code = ServerMng.shakeHand(Groups.this, ip, name);
                        Message msg = mHandler.obtainMessage(NEW_CONNECTION);
                        msg.arg1 = error_code;
                        msg.arg2 = 1;   // update content.
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }
    
    private void resumeContent()
    {
        restoreTab1ListItem(tab1_item);
        restoreTab2ListItem(tab1_item, tab2_info_item, tab2_setting_item);
    }
    
    /**
     * An unknown code leaves tab1_list_which_item as it was, and that id is applied again.
     */
    private void restoreTab1ListItem(int which_item)
    {
        switch(which_item)
        {
            case 1:
                info_mode.setChecked(true);
                tab1_list_which_item = info_mode.getId();
                break;
            
            case 2:
                setting_mode.setChecked(true);
                tab1_list_which_item = setting_mode.getId();
                break;
            
            default:
            	break;
        }
        tab1SwitchTo(tab1_list_which_item);
    }
    
    /**
     * Only the group that belongs to the given tab1_item is restored; the other group keeps its
     * current check.
     */
    private void restoreTab2ListItem(int tab1_item, int tab2_i_item, int tab2_s_item)
    {
        if(tab1_item == 1)
        {
            switch(tab2_i_item)
            {
                case 1:
                    tab2_info_local.setChecked(true);
                    tab2_info_list_which_item = tab2_info_local.getId();
                    break;

                case 2:
                    tab2_info_remote.setChecked(true);
                    tab2_info_list_which_item = tab2_info_remote.getId();
                    break;

                case 3:
                    tab2_info_downloading.setChecked(true);
                    tab2_info_list_which_item = tab2_info_downloading.getId();
                    break;

                default:
                	break;
            }
            tab2InfoSwitchTo(tab2_info_list_which_item);
        }
        else if(tab1_item == 2)
        {
            switch(tab2_s_item)
            {
                case 1:
                    tab2_setting_config.setChecked(true);
                    tab2_setting_list_which_item = tab2_setting_config.getId();
                    break;

                case 2:
                    tab2_setting_version.setChecked(true);
                    tab2_setting_list_which_item = tab2_setting_version.getId();
                    break;

                default:
                	break;
            }
            tab2SettingSwitchTo(tab2_setting_list_which_item);
        }
    }
    
    /**
     * Hides the soft keyboard before swapping screens, then picks the id and intent from the saved
     * codes. For example, tab1_item 1 with tab2_info_item 2 and a forced refresh starts IRetrieve
     * with CLEAR_TOP.
     */
    private void setContent(boolean force_to_refresh)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
        String id = "";
        Intent intent = null;
        switch(tab1_item)
        {
            // 显示信息标签
            case 1:
                if(tab2_info_item == 1)
                {
                    id = ID_ISTATION;
                    intent = new Intent(this, IStation.class);
                }
                else if(tab2_info_item == 2)
                {
                    id = ID_IRETRIEVE;
                    intent = new Intent(this, IRetrieve.class);
                    
                    if(force_to_refresh)
                    {
                        // With this flag, LocalActivityManager destroys the existing child under
                        // the id and starts a new one, so the retrieve list reloads after a server
                        // change.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                else if(tab2_info_item == 3)
                {
                    id = ID_IDOWNLOAD;
                    intent = new Intent(this, TaskManage.class);
                }
                break;
            //显示设置标签    
            case 2:
                if(tab2_setting_item == 1)
                {
                    id = ID_ISETTING;
                    intent = new Intent(this, Setting.class);
                }
                else if(tab2_setting_item == 2)
                {
                    id = ID_IABOUT;
                    intent = new Intent(this, About.class);
                }
                break;
            default:
            	break;
		}
        assembleContent(id, intent);
	}

    /**
     * Starts or resumes the child under id and, when it has a window, swaps its decor view into
     * the content area.
     */
    private void assembleContent(String id, Intent intent)
    {
        Window w = groups.getLocalActivityManager().startActivity(id, intent);
        View v = null;
        if (null != w)
            v = w.getDecorView();
        
        if (null != v)
        {	// 确保view对象有效
            v.setVisibility(View.VISIBLE);
            v.setFocusableInTouchMode(true);
            ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            ((Groups) groups).setContent(v);
        }
    }
    
    /**
     * Removes the previous child's view first so only one screen fills the content area.
     */
    private void setContent(View v)
    {
        content.removeAllViews();
        content.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * The page codes are saved on every pause, so whichever tab was last shown comes back on the
     * next onResume.
     */
    protected void onPause()
    {
        super.onPause();
        savePageInfo();
        releaseInstances2();
    }

    
    protected void onDestroy()
    {
        uninstallReceiver();
        // The timer's thread would otherwise tick on, holding this screen.
        timer.cancel();
        super.onDestroy();
    }
    
    /**
     * commit writes synchronously, so the codes are stored before onPause returns.
     */
    private void savePageInfo()
    {
        SharedPreferences settings = getSharedPreferences(Name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(TAB1_ITEM, tab1_item);
        editor.putInt(TAB2_INFO_ITEM, tab2_info_item);
        editor.putInt(TAB2_SETTING_ITEM, tab2_setting_item);
        editor.commit();
    }


    /**
     * Runs on the Timer's own thread and only posts a message, leaving all queue work to the
     * handler's thread.
     */
    TimerTask timer_task = new TimerTask() {
        public void run() {
            Message msg = mHandler.obtainMessage(UPDATE_EXAMCHANGE_TO_UI);
            mHandler.sendMessage(msg);
        }
    };
    /**
     * consumer，消费StepChange队列的数据，去除干扰项，通知到不同的UI
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_EXAMCHANGE_TO_UI:
                {
                    // At most 50 entries are handled per tick; anything left waits for the next
                    // 500 ms tick.
                    int loop_limit = 50;
                    int loop_count = 0;
                    StepChangeInfo change_info;
                    // The limit is checked before an entry is taken, so none is taken and dropped.
                    while ((loop_count < loop_limit) && ((change_info = StepChangeQueue.poll()) != null))
                    {
                        loop_count++;

                        // 与队列中下一项相同的变化直接跳过
                        StepChangeInfo next_change = StepChangeQueue.peek();
                        if (next_change != null
                            && change_info.nSeriesIndex == next_change.nSeriesIndex
                            && change_info.eStatus == next_change.eStatus
                            && change_info.nCurStep == next_change.nCurStep)
                        {
                            Log.d("Groups.cpp", "change_info equals next_change. No "
                                   + loop_count);

                            continue;
                        }

                        // The station screen only hears about successful steps, while the retrieve
                        // and download screens receive every change.
                        if (change_info.eStatus == RetrieveStatus.Success)
                        {
                            updateContent(ID_ISTATION, change_info.nSeriesIndex,
                                          change_info.eStatus, change_info.nCurStep,
                                          change_info.strExtraMsg);
                        }
                        
                        updateContent(ID_IRETRIEVE, change_info.nSeriesIndex,
                                      change_info.eStatus, change_info.nCurStep,
                                      change_info.strExtraMsg);
                        updateContent(ID_IDOWNLOAD, change_info.nSeriesIndex,
                                      change_info.eStatus, change_info.nCurStep,
                                      change_info.strExtraMsg);
                    }

                    break;
                }

                // Maps the step to a status code: -3 gives 4, -2 gives 3, -1 gives 1, 0 to 99 give
                // 2, and 100 gives 0. For example, step 42 gives 2. Any other step leaves -1, and
                // only values accepted by IsValidValue are queued.
                case EXAM_STEP_CHANGED:
                {
                    int nSeriesIndex = msg.arg1;
                    int nCurStep = msg.arg2;
                    // nCurStep 0-100表示当前压尺
                    int nStatus = -1;
                    if (nCurStep == -3)
                    {
                        // 数据对应的不是当前病人的
                        nStatus = 4;
                    }
                    else if (nCurStep == -2)
                    {
                        // 下载失败
                        nStatus = 3;
                    }
                    else if (nCurStep == -1)
                    {
                        // 已下载完毕
                        nStatus = 1;
                    }
                    else if (nCurStep >= 0 && nCurStep < 100)
                    {
                        nStatus = 2;
                    }
                    else if (100 == nCurStep)
                    {
                        nStatus = 0;
                    }

                    if (RetrieveStatus.IsValidValue(nStatus))
                    {
                        RetrieveStatus status = RetrieveStatus.valueOf(nStatus);
                        StepChangeQueue.add(new StepChangeInfo(nSeriesIndex, status,
                                                                   nCurStep, (String) msg.obj));
                    }

                    break;
                }

                // A nonzero code switches the label back to local, clears the saved server and
                // shows the mapped message. The dialog is always dismissed, which lets the next
                // asyncShakeHand start.
                case NEW_CONNECTION: {
                    int error_code = msg.arg1;
                    if (error_code == 0)
                    {
                        // msg.arg1 = 0 successed.
                        tab1_local_remote.setText(ServerMng.getName());
                    }
                    else
                    {
                        tab1_local_remote.setText(R.string.local);
                        ServerMng.setServer(Groups.this, "", "");
                        MyToast.Toast(Groups.this, getResIdByErrorCode(error_code));
                    }
                    if(progressDlg != null)
                    {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }

                    setContent((msg.arg2 != 0));
                    Log.d("Groups.cpp", "handle new connection");
                    break;
                }

                case NET_DISCONNECTED: {
                    // Type 0 sets the label to local, clears the server and notifies the retrieve
                    // and download children.
                    updateUI(0, -1);
                    // The reconnect thread is woken only now, so the server it stores is not
                    // cleared by updateUI afterwards.
                    // syncObj is read once into a local, so the reconnect thread clearing it between the null
                    // check and the synchronized block cannot change the object used here.
                    String lock = syncObj;
                    if(lock != null)
                    {
                        synchronized (lock)
                        {
                            lock.notify();
                        }
                    }
                    break;
                }

                case PERMISSION_CHANGED: {
                    updateUI(1, msg.arg1);
                    break;
                }
                // Looks up the download child by id rather than the current screen, so it receives
                // tasks even while hidden; nothing happens if it was never started.
                case EXAM_START_DOWNLOAD_MSG:
                {
                    NetTaskPatInfo task = (NetTaskPatInfo) msg.obj;
                    LocalActivityManager manager = groups.getLocalActivityManager();
                    Activity activity = manager.getActivity(ID_IDOWNLOAD);
                    if (activity != null)
                        ((TaskManage) activity).addTaskList(task);
                    break;
                }
                case EXAM_START_DOWNLOAD_FINISHED:
                {
                    NetTaskPatInfo obj = (NetTaskPatInfo) msg.obj;
                    LocalActivityManager manager = groups.getLocalActivityManager();
                    Activity activity = manager.getActivity(ID_IDOWNLOAD);
                    if (activity != null)
                        ((TaskManage) activity).addTaskListFinish();
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Some actions change views directly, while service updates are turned into mHandler messages
     * so they are handled in order with the queued step changes.
     */
    class GroupsReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("mr.ultrasound.medsightpad.iretrieve.ServerList.ConnectSuccessfully"))
            {
                if (popupWindow != null)
                {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                // local = true shows local and forces a refresh. Otherwise a non-default server
                // triggers a handshake that first disconnects the old one, and a default server
                // needs no action.
                boolean local = intent.getBooleanExtra("local", false);
                if (local)
                {
                    tab1_local_remote.setText(R.string.local);
                    setContent(true);
                }
                else
                {
                    boolean b_default = intent.getBooleanExtra("default", false);
                    if(!b_default)
                    {
                        String ip = intent.getStringExtra("ip");
                        String name = intent.getStringExtra("name");

                        asyncShakeHand(true, ip, name);
                    }
                }
            }
            else if(intent.getAction().equals(connectivity_changed))
            {
                // On a connectivity change the saved server info is reloaded; the result is not
                // checked here.
                ServerMng.restoreServerInfo(context);
            }
            else if (intent.getAction().equals("mr.ultrasound.medsightpad.iretrieve.RetrieveService.NewProgress"))
            {
                // Unlike StepChanged, this progress goes straight to the currently shown child and
                // bypasses the queue.
                int series_index = intent.getIntExtra("task_id", -1);
                RetrieveStatus status = RetrieveStatus.valueOf(intent.getIntExtra("status", 100));
                int step = intent.getIntExtra("progress", 0);
                String extra_msg = intent.getStringExtra("failed");

                updateContent(series_index, status, step, extra_msg);
            }
            else if (intent.getAction().equals(UPDATE_ICON))
            {
                // An index outside 1 to 4 is ignored.
                int index = intent.getIntExtra(WHICH_ICON, -1);
                boolean enabled = intent.getBooleanExtra(WHICH_ICON_ENABLED, false);
                switch (index)
                {
                    case 1:
                        updateIntf.updateFindStatus(enabled);
                        break;
                    case 2:
                        updateIntf.updateDeleteStatus(enabled);
                        break;
                    case 3:
                        updateIntf.updateDownloadStatus(enabled);
                        break;
                    case 4:
                        updateIntf.updateProcStatus(enabled);
                        break;
                    default:
                        break;
                }
            }
            else if (intent.getAction().equals("mr.ultrasound.medsightpad.main.MCoreService.NetOrPermission"))
            {
                // Type 0 means the network was lost and type 1 means a permission change; any
                // other value is ignored.
                int type = intent.getIntExtra("NetOrPermission_type", -1);
                if (type == 0)
                {
                    notifyNetDisconnected();
                } else if (type == 1)
                {
                    int permission = intent.getIntExtra("NetOrPermission_prmsn", 0);
                    notifyPermissionChanged(permission);
                }
            }
            else if (intent.getAction().equals("mr.ultrasound.medsightpad.main.MCoreService.StepChanged"))
            {
                // Missing extras default to -1, which EXAM_STEP_CHANGED maps to status 1.
                int series_index = intent.getIntExtra("StepChanged_index", -1);
                int cur_step = intent.getIntExtra("StepChanged_step", -1);
                String extra_msg = intent.getStringExtra("StepChanged_error");
                notifyCurStep(series_index, cur_step, extra_msg);
            }
            else if (intent.getAction().equals("mr.ultrasound.medsightpad.main.MCoreService.TaskChanged"))
            {
                NetTaskPatInfo task = intent.getParcelableExtra("TaskChanged_obj");
                notifyTaskChanged(task);

            }
            else if (intent.getAction().equals("mr.ultrasound.medsightpad.main.MCoreService.TaskFinished"))
            {
                notifyTaskChangedFinish();
            }
            else if (intent.getAction().equals(BACK_PRESSED))
            {
                onBackPressed();
            }
        }
    }
    
    /**
     * A second press counts when it comes at most 2 whole seconds after the last one. Example: a
     * press at second 100 after last_sec 0 shows a toast and stores 100; a press at 101
     * (difference 1) sends the task to the back. Because seconds are truncated, presses up to
     * almost 3 s apart can count as a double press.
     */
    @Override
    public void onBackPressed()
    {
        cur_sec = System.currentTimeMillis() / 1000;
        if (cur_sec - last_sec > 2)
        {
            last_sec = cur_sec;
            MyToast.Toast(this, R.string.one_more);
        }
        else
        {
            moveTaskToBack(true);// not kill activity but put to back stack.
        }
    }

    /**
     * When a popup is dismissed, the current screen is rebuilt without forcing a refresh.
     */
    public void onDismiss()
    {
        setContent(false);
    }

    /**
     * Maps handshake codes to messages: 0 to 6, 256 to 261 and -1 have their own strings, and
     * every other code uses the unknown-error string.
     */
    private int getResIdByErrorCode(int error_code)
    {
        int resid;
        switch(error_code)
        {
            case 0:
                resid = R.string.ctrlconn_success;
                break;
            case 1:
                resid = R.string.ctrlconn_connect_exceeded;
                break;
            case 2:
                resid = R.string.ctrlconn_sameip;
                break;
            case 3:
                resid = R.string.ctrlconn_permission_denied;
                break;
            case 4:
                resid = R.string.ctrlconn_request_failed;
                break;
            case 5:
                resid = R.string.ctrlconn_receive_pkg_err;
                break;
            case 6:
                resid = R.string.ctrlconn_connect_back_failed;
                break;
                
            case 256:
                resid = R.string.ctrlconn_ip_empty;
                break;
            case 257:
                resid = R.string.ctrlconn_create_socket_failed;
                break;
            case 258:
                resid = R.string.ctrlconn_connect_to_server_failed;
                break;
            case 259:
                resid = R.string.ctrlconn_response_timeout;
                break;
            case 260:
                resid = R.string.ctrlconn_version_nomatched;
                break;
            case 261:
                resid = R.string.ctrlconn_local_server_failed;
                break;
            case -1:
                resid = R.string.ctrlconn_isshakehand;
                break;
            default:
                resid = R.string.ctrlconn_unknown;
                break;
        }
        return resid;
    }    
    
    /**
     * Type 1 only forwards the permission. Type 0 also resets the label and the server before
     * telling the retrieve and download children; a child that was never started is skipped.
     */
    private void updateUI(int type, int permission)
    {
        if(type == 0)   // net disconnected.
        {
            tab1_local_remote.setText(R.string.local);
            ServerMng.setServer(Groups.this, "", "");
        }

        String[] activities = { ID_IRETRIEVE, ID_IDOWNLOAD, };
        LocalActivityManager manager = groups.getLocalActivityManager();
        for (String activity_id : activities)
        {
            Activity activity = manager.getActivity(activity_id);
            if (activity == null)
                continue;

            if (activity != null && activity instanceof CmdInterface)
            {
                if(type == 0)
                    ((CmdInterface) activity).onNetDisconnected();
                else if(type == 1)
                    ((CmdInterface) activity).onPermissionChanged(permission);
            }
        }
    }
    
    /**
     * Finds the child by id whether or not it is on screen, and only calls it when it implements
     * CmdInterface.
     */
    private void updateContent(String id, int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        LocalActivityManager manager = groups.getLocalActivityManager();
        Activity activity = manager.getActivity(id);
        if (activity != null && activity instanceof CmdInterface)
            ((CmdInterface) activity).updateContent(series_index, status, step, extra_msg);
    }
    
    /**
     * Passes an empty extra message.
     */
    private void notifyCurStep(int series_index, int cur_step)
    {
        notifyCurStep(series_index, cur_step, "");
    }

    /**
     * Packs the index into arg1, the step into arg2 and the message into obj; the queue is filled
     * only when the handler processes this message.
     */
    private void notifyCurStep(int series_index, int cur_step, String extra_msg)
    {
        Message msg = mHandler.obtainMessage(EXAM_STEP_CHANGED, series_index, cur_step);
        msg.obj = extra_msg;
        mHandler.sendMessage(msg);
    }

    /**
     * Builds a NetTaskPatInfo from the separate fields and posts it the same way as the overload
     * below.
     */
    private void notifyTaskChanged(int n_series_index, String str_pat_id, String str_pat_name, 
            int n_task_content)
    {
        NetTaskPatInfo task_info = new NetTaskPatInfo();
        task_info.nSeriesIndex = n_series_index;
        task_info.strPatientID = str_pat_id;
        task_info.strPatientName = str_pat_name;
        task_info.nTaskContent = n_task_content;
        
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
        mHandler.sendMessage(msg);
    }
    private void notifyTaskChanged(NetTaskPatInfo task_info)
    {
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
        mHandler.sendMessage(msg);
    }

    private void notifyTaskChangedFinish()
    {
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_FINISHED);
        mHandler.sendMessage(msg);
    }

    private void notifyNetDisconnected()
    {
        Message msg = mHandler.obtainMessage(NET_DISCONNECTED);
        mHandler.sendMessage(msg);
    }
    
    private void notifyPermissionChanged(int permission)
    {
        Message msg = mHandler.obtainMessage(PERMISSION_CHANGED);
        msg.arg1 = permission;
        mHandler.sendMessage(msg);
    }

    /**
     * Goes only to the currently shown child, so progress for a hidden screen is not delivered.
     */
    private void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        LocalActivityManager manager = groups.getLocalActivityManager();
        Activity activity = manager.getCurrentActivity();
        if (activity != null && activity instanceof CmdInterface)
            ((CmdInterface) activity).updateContent(series_index, status, step, extra_msg);
    }

    private native boolean initSoftwareEnv2();
    private native void releaseInstances2();

}
