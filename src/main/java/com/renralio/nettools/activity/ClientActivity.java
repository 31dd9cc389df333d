/*
 * Runs one network session (UDP client, UDP server, TCP client or TCP server) chosen by a JSON
 * item passed in the launch intent, and shows sent, received and status messages in a timestamped
 * list. initData builds exactly one transport object from the item's type, initView wires the
 * views, initEvent registers send/clear actions and the transport's callbacks, and onCreate then
 * starts the transport. Transport callbacks and send threads never touch the list directly; they
 * post to the main looper, where addMsgInfo appends to msgArr and notifies the adapter. Clear and
 * send actions feed a counter that occasionally posts a message asking for an interstitial ad.
 */
package com.renralio.nettools.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renralio.nettools.ContextHolder;
import com.renralio.nettools.ItemInfo;
import com.renralio.nettools.R;
import com.renralio.nettools.ad.csj.IntersitialFullAd;
import com.renralio.nettools.config.TTAdManagerHolder;
import com.renralio.nettools.network.TCPClient;
import com.renralio.nettools.network.TcpServer;
import com.renralio.nettools.network.UDPClient;
import com.renralio.nettools.network.UdpServer;
import com.renralio.nettools.utils.ImageUtils;
import com.renralio.nettools.utils.NetworkUtils;
import com.renralio.nettools.utils.PermissionUtils;
import com.renralio.nettools.utils.RandomUtils;
import com.renralio.nettools.utils.StringUtils;
import com.renralio.nettools.view.ClientRecyclerViewAdapter;
import com.renralio.nettools.view.TitleLayout;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientActivity extends BaseActivity {

    private EditText et_client_data_send_string;
    private EditText et_client_data_send_hex;

    private FrameLayout adLayout;
    private Button btn_client_send, btn_client_clear_send;
    private Button btn_clear_recv;
    private Spinner sp_charset_recv, sp_charset_send;
    private RecyclerView rv_msg;
    private ArrayAdapter<String> adapter_charset_recv, adapter_charset_send;
    private ClientRecyclerViewAdapter adapter;
    /**
     * Parsed from the intent's "msg" JSON in initData; initView and onCreate read its name, ip and
     * port, so it must be set before either runs.
     */
    private ItemInfo itemInfo = null;
    private int connectionType = 0;   //0 udpClient 1 udpServer 2 tcpClient  3 tcpServer
    /**
     * The "host:port" text currently chosen in sp_client for TCP server sends; empty while no
     * client is connected, which makes sends report no target.
     */
    private String curHost = "";
    /**
     * Both values are spinner positions into list_charset, so the switch statements that read them
     * depend on that list keeping the order hex, utf-8, gbk.
     */
    private int recvCharset = 0; //0 hex  1 utf-8  2 gbk
    private int sendCharset = 0; //0 hex  1 utf-8  2 gbk
    private List<String> list_charset = new ArrayList<>();
    /**
     * Backs adapter_client_list; holds one "host:port" entry per connected TCP server client,
     * added and removed only on the main thread.
     */
    private List<String> list_client = new ArrayList<>();

    /**
     * initData creates only the one matching connectionType, so at most one of these four is
     * non-null and each if/else chain below picks that one.
     */
    private UDPClient udpClient = null;
    private TCPClient tcpClient = null;
    private UdpServer udpServer = null;
    private TcpServer tcpServer = null;

    private Context mContext;
    private Spinner sp_client;
    private ArrayAdapter<String> adapter_client_list;
    private LinearLayout connect_list;
    /**
     * One JSONObject per shown row with keys msgType, time and msg; it is shared with the
     * RecyclerView adapter, so it is only mutated on the main thread.
     */
    private JSONArray msgArr;


    /**
     * Bound to the main looper so detectAd can post from a worker thread and the ad load still
     * runs on the UI thread.
     */
    private Handler handler;
    private IntersitialFullAd intersitialFullAd;
    private int requestCode = 1;

    private static final String AD_KEY_insert_tcp_client_send = "insert_tcp_client_send";
    private static final String AD_KEY_insert_tcp_server_send = "insert_tcp_server_add";
    private static final String AD_KEY_insert_udp_server_send = "insert_udp_server_send";
    private static final String AD_KEY_insert_udp_client_send = "insert_udp_client_send";
    /**
     * Replaced in initData by the key for the active connection type; it names both the stored ad
     * unit id and the enable check.
     */
    private String mInsertAdKey = AD_KEY_insert_udp_client_send;//默认是udp客户端

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initView reads itemInfo set by initData, and initEvent attaches the
        // transport callbacks before the transport below is connected or started, so early events
        // are not lost.
        bindContentView(R.layout.activity_client);    //绑定布局
        mContext = ClientActivity.this;
        initData();
        initView();
        initEvent();

        if (udpClient != null) {
            udpClient.connect(itemInfo.getIp(), itemInfo.getPort());
        } else if (udpServer != null) {
            // The servers' run methods are started on their own threads, which keeps their work
            // off the UI thread; the clients only get connect called here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    udpServer.run();
                }
            }).start();
        } else if (tcpClient != null) {
            tcpClient.connect(itemInfo.getIp(), itemInfo.getPort());
        } else if (tcpServer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    tcpServer.run();
                }
            }).start();
            // A TCP server has no peer to send to until a client connects, so sending starts
            // disabled and greyed; the connected callback enables it again.
            btn_client_send.setEnabled(false);
            GradientDrawable bg = ImageUtils.createRectangleDrawable(getResources().getColor(R.color.color_btn_bg_disable), 0, 0, 10);  //NOSONAR
            btn_client_send.setBackground(bg);
        }


        // Selects utf-8 on both spinners; the listeners then set the charset fields, and the send
        // listener shows the text editor rather than the hex one.
        sp_charset_recv.setSelection(1, true);
        sp_charset_send.setSelection(1, true);

        // Created after the transport starts; it is only used by detectAd, which runs from click
        // handlers that fire after onCreate returns.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    showIntersitialFullAd();
                }
            }
        };
    }

    /**
     * Reads the ad unit id stored under mInsertAdKey (empty when unset) and loads a new
     * interstitial only when that unit is enabled; any earlier instance is destroyed first so only
     * one is held at a time.
     */
    private void showIntersitialFullAd() {
        SharedPreferences sp = ContextHolder.getContext().getSharedPreferences("csj_Ad", Context.MODE_PRIVATE);
        String adid = sp.getString(mInsertAdKey, "");
        if (TTAdManagerHolder.isEnableAdUnit(mInsertAdKey)) {
            if (intersitialFullAd != null) {
                intersitialFullAd.destroy();
                intersitialFullAd = null;
            }
            intersitialFullAd = new IntersitialFullAd(ClientActivity.this);
            intersitialFullAd.loadAd(adid);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down whichever transport this session created, plus any held ad, so their threads
        // and sockets do not outlive the screen.
        if (tcpClient != null) {
            tcpClient.closeConnection();
        }
        if (udpClient != null) {
            udpClient.close();
        }
        if (udpServer != null) {
            udpServer.exit();
        }
        if (tcpServer != null) {
            tcpServer.exit();
        }
        if (intersitialFullAd != null) {
            intersitialFullAd.destroy();
        }
    }


    /**
     * With no extras this returns early, leaving itemInfo null and no transport or charset entries
     * set up.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        String msg = bundle.getString("msg");
        JSONObject obj = JSONObject.parseObject(msg);
        itemInfo = new ItemInfo(obj);
        connectionType = itemInfo.getType();
        // Maps the type to a transport and an ad key; the servers bind to the item's ip and port
        // at construction, while the clients get the address later in connect. An unknown type
        // creates no transport.
        switch (connectionType) {
            case 0://udp client
                udpClient = new UDPClient();
                mInsertAdKey = AD_KEY_insert_udp_client_send;
                break;
            case 1://udp server
                udpServer = new UdpServer(itemInfo.getIp(), itemInfo.getPort());
                mInsertAdKey = AD_KEY_insert_udp_server_send;
                break;
            case 2://tcp client
                tcpClient = new TCPClient();
                mInsertAdKey = AD_KEY_insert_tcp_client_send;
                break;
            case 3://TCP server
                tcpServer = new TcpServer(itemInfo.getIp(), itemInfo.getPort());
                mInsertAdKey = AD_KEY_insert_tcp_server_send;
                break;
            default:
                break;
        }

        // The order of these entries defines the meaning of recvCharset and sendCharset positions.
        list_charset.add("hex");
        list_charset.add("utf-8");
        list_charset.add("gbk");
        msgArr = new JSONArray();
    }

    private void initView() {
        adLayout = findViewById(R.id.client_stream_ad_layout);
        et_client_data_send_string = findViewById(R.id.et_client_data_send);
        et_client_data_send_hex = findViewById(R.id.et_client_data_send_hex);
        btn_client_send = findViewById(R.id.btn_client_send);
        btn_client_clear_send = findViewById(R.id.btn_client_clear_send);
        btn_clear_recv = findViewById(R.id.btn_clear_recv);
        sp_charset_recv = findViewById(R.id.sp_charset_recv);
        sp_charset_send = findViewById(R.id.sp_charset_send);
        rv_msg = findViewById(R.id.rv_msg);
        connect_list = findViewById(R.id.connect_list);
        sp_client = findViewById(R.id.sp_client);
        connect_list.setVisibility(View.GONE);    //默认gone

        // Both charset spinners use their own adapter over the same list_charset list.
        adapter_charset_recv = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list_charset);
        adapter_charset_recv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_charset_recv.setAdapter(adapter_charset_recv);

        adapter_charset_send = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list_charset);
        adapter_charset_send.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_charset_send.setAdapter(adapter_charset_send);

        // The client spinner stays hidden (connect_list is GONE) until a TCP server client
        // connects.
        adapter_client_list = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list_client);
        adapter_client_list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_client.setAdapter(adapter_client_list);

        // The adapter shares msgArr, so addMsgInfo only needs to add to the array and send insert
        // notifications.
        adapter = new ClientRecyclerViewAdapter(ClientActivity.this, msgArr);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ClientActivity.this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_msg.setLayoutManager(linearLayoutManager);
        rv_msg.setAdapter(adapter);

        enableLeftButton(new TitleLayout.OnLeftButtonClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // Long names are cut to ten characters plus "..."; a 14-character name becomes its first
        // ten characters followed by "...", 13 in all.
        String name = itemInfo.getName();
        if (name.length() > 10) {
            name = name.substring(0, 10) + "...";
        }
        String address = itemInfo.getIp() + ":" + itemInfo.getPort();
        // Server types show the device's own address with the listening port, because the item's
        // ip is the bind address; a missing local IP leaves just ":port".
        if (connectionType == 1 || connectionType == 3) {
            String localIP = NetworkUtils.getLocalIpAddress(ClientActivity.this);
            address = (localIP == null ? "" : localIP) + ":" + itemInfo.getPort();
        }
        String title = name + "\n" + address;
        SpannableString s = new SpannableString(title);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(15, true); //dp
        // The span starts at title.length() - address.length(), so only the address on the second
        // line is drawn at 15dp while the name keeps the default size.
        s.setSpan(absoluteSizeSpan, title.length() - address.length(), title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        setTitle(s);

        // The text editor is visible by default; the hex editor appears only after hex is picked
        // in the send charset spinner.
        et_client_data_send_hex.setVisibility(View.GONE);
        GradientDrawable bg = ImageUtils.createRectangleDrawable(getResources().getColor(R.color.color_udp_server), 0, 0, 10); //NOSONAR
        btn_client_send.setBackground(bg);

        // The colour state list makes the send button text follow its enabled and pressed states.
        ColorStateList colorSelector = getBaseContext().getResources().getColorStateList(R.color.btn_text_color_state_list);
        if (colorSelector != null) {
            btn_client_send.setTextColor(colorSelector);
        }
    }

    private void initEvent() {

        sp_charset_recv.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                recvCharset = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        // Switching editors converts the current content so nothing typed is lost: to hex, the
        // text's bytes in the default charset become spaced hex; back to text, the spaces are
        // stripped and the hex is decoded in the default charset.
        sp_charset_send.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sendCharset = pos;
                if (pos == 0) {//切换到hex
                    String content = et_client_data_send_string.getText().toString();
                    if (content.length() > 0) {
                        String s = StringUtils.bytes2HexString(content.getBytes());
                        // The regex adds a space after every two characters except the last pair,
                        // so "414243" becomes "41 42 43".
                        s = s.replaceAll(".{2}(?!$)", "$0 ");    //每两个字节加个空格
                        et_client_data_send_hex.setText(s);
                    } else {
                        et_client_data_send_hex.setText("");
                    }
                    et_client_data_send_string.setVisibility(View.GONE);
                    et_client_data_send_hex.setVisibility(View.VISIBLE);
                    et_client_data_send_hex.setFocusable(true);
                    et_client_data_send_hex.requestFocus();
                    et_client_data_send_hex.setFocusableInTouchMode(true);
                    et_client_data_send_hex.requestFocusFromTouch();
                } else {//切到utf-8/gbk/
                    String content = et_client_data_send_hex.getText().toString();
                    content = content.replaceAll(" ", "");
                    // An empty hex field leaves the text editor's previous content in place
                    // instead of clearing it.
                    if (content.length() > 0) {
                        byte[] bytes = StringUtils.hexString2Bytes(content);
                        content = new String(bytes);
                        et_client_data_send_string.setText(content);
                    }
                    et_client_data_send_hex.setVisibility(View.GONE);
                    et_client_data_send_string.setVisibility(View.VISIBLE);

                    et_client_data_send_string.setFocusable(true);
                    et_client_data_send_string.requestFocus();
                    et_client_data_send_string.setFocusableInTouchMode(true);
                    et_client_data_send_string.requestFocusFromTouch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        // Selecting a client stores its "host:port" as the send target; setSelection calls from
        // the connect and disconnect callbacks update curHost through this listener too.
        sp_client.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                curHost = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Clearing runs on the main thread, the same thread that appends rows, so msgArr is never
        // changed from two threads at once.
        btn_clear_recv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgArr.clear();
                adapter.notifyDataSetChanged();
                detectAd();
            }
        });

        btn_client_clear_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_client_data_send_string.setText("");
                et_client_data_send_hex.setText("");
                detectAd();
            }
        });

        // Pressing swaps the rounded background's colour and releasing restores it; returning
        // false leaves the event unconsumed, so the click listener below still fires.
        btn_client_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_udp_server_press));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_udp_server));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Each press counts toward the ad trigger, then reads the editor that matches sendCharset
        // and sends on a new thread so network I/O stays off the UI thread. Empty input, after
        // removing spaces for hex, sends nothing.
        btn_client_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectAd();
                String charset = "utf-8";
                switch (sendCharset) {
                    case 0:
                        charset = "hex";
                        break;
                    case 1:
                        break;
                    case 2:
                        charset = "gbk";
                        break;
                }
                if (charset.equals("hex")) {
                    String str_hex = et_client_data_send_hex.getText().toString();
                    str_hex = str_hex.replaceAll(" ", "");
                    if (str_hex.length() > 0) {
                        final String finalStr_hex = str_hex;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendHex(finalStr_hex);
                            }
                        }).start();
                    }
                } else {               //utf-8/gbk
                    String str_string = et_client_data_send_string.getText().toString();
                    if (str_string.length() > 0) {
                        String finalCharset = charset;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendText(str_string, finalCharset);
                            }
                        }).start();
                    }
                }
            }
        });

        // Only the active transport gets handlers; received bytes all go through showRecvMsg, and
        // errors through showErrorInfo.
        if (udpClient != null) {
            udpClient.setUDPClientMsgHandler(new UDPClient.UDPClientMsgHandler() {
                @Override
                public void process(byte[] data) {
                    showRecvMsg(data);
                }
            });
        } else if (udpServer != null) {
            udpServer.setMsgHandler(new UdpServer.MsgHandler() {
                @Override
                public void process(byte[] data) {
                    showRecvMsg(data);
                }
            });
            udpServer.setErrorHandler(new UdpServer.ErrorHandler() {
                @Override
                public void error(JSONObject err) {
                    showErrorInfo(err);
                }
            });
        } else if (tcpClient != null) {
            // Each TCP client state becomes a JSON item whose type follows showErrorInfo's input
            // codes: connect success uses 0 and shows as a received-style row, read failure uses 3
            // and shows as an error, the other failures use 2 and show as hints.
            tcpClient.setTCPClientStateHandler(new TCPClient.TCPClientStateHandler() {
                @Override
                public void process(TCPClient.State state) {
                    int type = 0;
                    String err = "";
                    JSONObject obj = new JSONObject();
                    switch (state) {
                        case SOCKET_CONNECT_SUCCESS:
                            err = "连成功";
                            type = 0;
                            break;
                        case SOCKET_CONNECT_FAIL:
                            err = "连失败";
                            type = 2;
                            break;
                        case SOCKET_SEND_FAIL:
                            err = "发送失败";
                            type = 2;
                            break;
                        case SOCKET_READ_FAIL:
                            err = "接收失败";
                            type = 3;
                            break;
                        case SOCKET_DISCONNECT:
                            err = "连接已断开";
                            type = 2;
                            break;
                    }
                    obj.put("msg", err);
                    obj.put("type", type);
                    showErrorInfo(obj);
                }
            });
            tcpClient.setTCPClientMsgHandler(new TCPClient.TCPClientMsgHandler() {
                @Override
                public void process(byte[] data) {
                    showRecvMsg(data);
                }
            });

        } else if (tcpServer != null) {
            // Connect and disconnect log a line, then update the client spinner on the main
            // thread, since these callbacks may arrive off the UI thread.
            tcpServer.setClientHandler(new TcpServer.ClientHandler() {
                @Override
                public void connected(Socket socket) {
                    final String host = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                    showSendMsg("客户端" + host + "连接成功");
                    Handler uiHandler = new Handler(mContext.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The same "host:port" is never listed twice; a repeated connect from
                            // a listed client changes nothing beyond the log line.
                            for (int i = 0; i < adapter_client_list.getCount(); i++) {
                                if (host.equals(adapter_client_list.getItem(i))) {    //已添加
                                    return;
                                }
                            }
                            adapter_client_list.add(host);
                            // The first client is selected explicitly so curHost gets a target,
                            // and the send button is re-enabled with its normal colour.
                            if (adapter_client_list.getCount() == 1) {
                                sp_client.setSelection(0);
                            }
                            connect_list.setVisibility(View.VISIBLE);
                            btn_client_send.setEnabled(true);
                            GradientDrawable bg = ImageUtils.createRectangleDrawable(getResources().getColor(R.color.color_udp_server), 0, 0, 10);
                            btn_client_send.setBackground(bg);
                        }
                    });
                }

                @Override
                public void disConnect(Socket socket) {
                    final String host = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                    showSendMsg("客户端" + host + "断开连接");
                    Handler uiHandler = new Handler(mContext.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If other clients remain and the removed one was the target, the
                            // selection moves to index 0; when none remain, curHost is cleared and
                            // sending is disabled again, reversing what connected did.
                            adapter_client_list.remove(host);
                            if (adapter_client_list.getCount() > 0) {
                                if (curHost.equals(host)) {
                                    sp_client.setSelection(0);
                                }
                            } else {
                                curHost = "";
                                connect_list.setVisibility(View.GONE);
                                btn_client_send.setEnabled(false);
                                GradientDrawable bg = ImageUtils.createRectangleDrawable(getResources().getColor(R.color.color_btn_bg_disable), 0, 0, 10);
                                btn_client_send.setBackground(bg);
                            }
                        }
                    });
                }
            });
            tcpServer.setMsgHandler(new TcpServer.MsgHandler() {
                @Override
                public void process(byte[] data) {
                    showRecvMsg(data);
                }
            });
            tcpServer.setErrorHandler(new TcpServer.ErrorHandler() {
                @Override
                public void error(JSONObject err) {
                    showErrorInfo(err);
                }
            });
        }
    }

    /**
     * Counts ad-trigger events since the last trigger; reset to 0 each time a message is posted.
     */
    int sendCount = 0;

    //每触发一次需要发插屏广告的事件调用此方法
    private void detectAd() {
        sendCount++;
        Log.d("KKK", "sendCount=" + sendCount);
        // An ad is requested on the 30th event at the latest, or earlier when the count happens to
        // equal the value drawn by RandomUtils.getNum(1, 30); for example a count of 7 triggers
        // only if that draw returns 7.
        if (sendCount >= 30 || sendCount == RandomUtils.getNum(1, 30)) {
            sendCount = 0;
            // The message is sent from a new thread, and the main-looper handler then calls
            // showIntersitialFullAd on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        }

    }

    /**
     * Runs on a worker thread. An unsupported charset name leaves data null and returns without
     * echoing anything; otherwise the bytes go to the active transport and the original text is
     * echoed as a sent row only if ret stays true.
     */
    private void sendText(String str_string, String charset) {
        boolean ret = true;
        byte[] data = null;
        try {
            data = str_string.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (data == null) {
            return;
        }
        switch (connectionType) {
            case 0://udp client
                udpClient.send(data);
                break;
            case 1://udp server
                udpServer.send(data);
                break;
            case 2://tcp client
                // A disconnected TCP client or a TCP server with no selected client sets ret to
                // false, so nothing is echoed and no failure row is added here.
                if (tcpClient.isConnected()) {
                    tcpClient.sendMsg(data);
                } else {
                    ret = false;
                }
                break;
            case 3://TCP server
                if (!curHost.isEmpty()) {
                    // The address splits at its last colon only, so an IPv6 host keeps its own
                    // colons. The port text is parsed as a decimal integer.
                    String[] node = curHost.split(":(?=[^:]*$)");
                    if (node.length == 2) {
                        String host = node[0];
                        String port = node[1];
                        tcpServer.sendMsg(host, Integer.valueOf(port), data);
                    }

                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        if (ret) {
            showSendMsg(str_string);
        }

    }

    /**
     * Same dispatch as sendText, but the input is hex text with spaces already removed, and the
     * failure cases add a visible failure row.
     */
    private void sendHex(String str_hex) {
        boolean ret = true;
        // The echoed hex below is rebuilt from these bytes, so the sent row shows what
        // hexString2Bytes produced, spaced in pairs.
        byte[] data = StringUtils.hexString2Bytes(str_hex);
        switch (connectionType) {
            case 0://udp client
                udpClient.send(data);
                break;
            case 1://udp server
                udpServer.send(data);
                break;
            case 2://tcp client
                if (tcpClient.isConnected()) {
                    tcpClient.sendMsg(data);
                } else {
                    ret = false;
                    showSendMsg("发送失败");
                }
                break;
            case 3://TCP server
                if (!curHost.isEmpty()) {
                    // Splits at the last colon as in sendText, so an IPv6 host keeps its colons.
                    String[] node = curHost.split(":(?=[^:]*$)");
                    if (node.length == 2) {
                        String host = node[0];
                        String port = node[1];
                        tcpServer.sendMsg(host, Integer.valueOf(port), data);
                    }

                } else {
                    ret = false;
                    showSendMsg("发送失败");
                }
                break;

            default:
                ret = false;
                break;
        }
        if (ret) {
            str_hex = StringUtils.bytes2HexString(data);
            str_hex = str_hex.replaceAll(".{2}(?!$)", "$0 ");    //每两个字节加个空格
            showSendMsg(str_hex);
        }

    }

    /**
     * Callable from any thread: a new main-looper Handler posts the row, and type 0 marks it as
     * sent.
     */
    private void showSendMsg(final String msg) {
        Handler uiHandler = new Handler(mContext.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addMsgInfo(msg, 0);
            }
        });
    }

    /**
     * Decodes with the receive charset in effect when the data arrives; changing the spinner later
     * does not re-render earlier rows. The conversion runs on the caller's thread and only the
     * insert is posted.
     */
    private void showRecvMsg(byte[] data) {
        String charset = "utf-8";
        switch (recvCharset) {
            case 0:
                charset = "hex";
                break;
            case 1:
                break;
            case 2:
                charset = "gbk";
                break;
        }
        String s = "";
        if (charset.equals("hex")) {
            s = StringUtils.bytes2HexString(data);
            s = s.replaceAll(".{2}(?!$)", "$0 ");    //每两个字节加个空格
        } else {               //utf-8/gbk
            // Both utf-8 and gbk go through bytes2String with the charset name.
            s = StringUtils.bytes2String(data, charset);
        }
        final String finalS = s;
        Handler uiHandler = new Handler(mContext.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addMsgInfo(finalS, 1);
            }
        });
    }

    /**
     * Maps the transport's error type to a row type: 0 becomes 1 (received style), 1 and 2 become
     * 2 (hint), 3 and 4 become 3 (error). Any other value drops the message; for example type 5
     * shows nothing.
     */
    private void showErrorInfo(final JSONObject err) {
        int type = -1;
        int t = err.getIntValue("type");
        switch (t) {
            case 0:
                type = 1;
                break;
            case 1:
            case 2:
                type = 2;
                break;
            case 3:
            case 4:
                type = 3;
                break;
            default:
                break;
        }
        if (type == -1) {
            return;
        }
        final int finalType = type;
        final String finalS = err.getString("msg");
        Handler uiHandler = new Handler(mContext.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addMsgInfo(finalS, finalType);
            }
        });
    }

    /**
     * Must run on the main thread because it changes msgArr and the RecyclerView; every caller
     * posts here through a main-looper Handler.
     */
    private void addMsgInfo(String msg, int type) { //0 发送 1 接收到 2 提示  3 错误
        JSONObject obj = new JSONObject();
        obj.put("msgType", type);
        // Stamps each row with hour, minutes, seconds and milliseconds, for example "14:03:07
        // 045".
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss SSS", Locale.getDefault());
        obj.put("time", f.format(new Date()));
        obj.put("msg", msg);
        msgArr.add(obj);
        // Notifies a single insert at the new last index instead of a full refresh, then scrolls
        // so the newest row is visible.
        adapter.notifyItemInserted(msgArr.size() - 1);
        rv_msg.smoothScrollToPosition(msgArr.size() - 1);
    }


    private void call(String tel) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + tel));
        startActivity(intent);
    }

    PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void permissionGranted(int requestCode) { //NOSONAR

        }
    };

}
