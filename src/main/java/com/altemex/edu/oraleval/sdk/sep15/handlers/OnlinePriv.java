/*
 * Runs one online oral-evaluation session over a non-blocking TCP socket, driven by an EasyFlow
 * state machine. The states run in order: resolve the host, connect, send a start request, stream
 * stored Opus chunks in packets, send a stop request and read the final response. Each state's
 * entry handler does one step and then schedules a delayed handler message (what 2 to 7). That
 * message polls until the step completes, retries within a time budget, or triggers a failure
 * event, and every failure event and gotResult ends in stopped. The Context holds the socket,
 * buffers, resolved address, timeouts and result, and both the entry handlers and the message
 * callback use it. On entering stopped, the outcome goes to Arbitrator as an error with dns and
 * port info, a result with its URLs, or an unknown error.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.context.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.RequestPacket;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.ResultItem;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerAddresses;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class OnlinePriv {
    private String host;
    private int port;
    /**
     * Static reference that each constructor call overwrites, so it points at the most recently
     * built session, even before its handler and context exist.
     */
    public static OnlinePriv instance;
    private boolean asyncRecognize = false;//是否异步识别
    /**
     * Only reported, as the "port" field of the outcome map, when the mode is OnlineCH.
     */
    private boolean usePort = false;//是否使用端口

    /**
     * The constructor does all the work: it creates the message handler, the Context and the flow,
     * then starts the flow. The caller gets a session that is already running. If the Context
     * cannot be built, a Device error -1003 goes to Arbitrator and no state machine is created.
     */
    public OnlinePriv(final AudioSession session, String host,int port,boolean usePort) {
        Log.i("OnlinePriv", "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        LogBuffer.ONE.i("OnlinePriv","host : " + host + " port : " + port);
        this.host = host;
        this.port = port;
        this.usePort = usePort;
        this.asyncRecognize = session.getStartConfig().isAsyncRecognize();
        instance = this;
        // The callback runs the polling loops. Each what value belongs to one state, and each
        // branch either triggers an event or reschedules the same what.
        handler = session.createHandler(this.getClass().getSimpleName(), new HandlerCallback() {
            @Override
            public void onMessage(Message msg) {
                // After stopped is set, by the stopped state or by release, queued delayed
                // messages are only logged and dropped, which ends every polling loop.
                if (stopped) {
                    LogBuffer.ONE.w("OnlinePriv", "received message " + msg.what + " after handler stopped");
                } else {
                    try {
                        switch (msg.what) {
                            case 1:
                                context.trigger(Events.getResult);
                                break;
                            case 2:
                                // DNS is polled every 50 ms, with at most 20 rescheduled retries.
                                // If the address never appears, the 21st poll (dnsRetries == 20)
                                // sets a timeout error and triggers dnsFailed, about a second
                                // after entering dnsing.
                                if (context.resolvedDns() != null) {
                                    context.trigger(Events.dnsOK);
                                } else if (dnsRetries < 20) {
                                    handler.sendEmptyMessageDelayed(2, 50);
                                    dnsRetries++;
                                } else {
                                    context.setLastError(new SDKError(SDKError.Category.Network, -1, new RuntimeException("resolve domain timeout")));
                                    context.trigger(Events.dnsFailed);
                                }
                                break;
                            case 3:
                                boolean connected;
                                try {
                                    // finishConnect throws when the connection attempt failed, for
                                    // example when it is refused. That ends the session with
                                    // connectFailed at once instead of retrying.
                                    connected = context.isConnected();
                                } catch (Exception e) {
                                    context.setLastError(new SDKError(SDKError.Category.Network, -1, e));
                                    context.trigger(Events.connectFailed);
                                    break;
                                }
                                if (connected) {
                                    context.trigger(Events.connectOK);
                                } else if ((connectRetries * 100) < session.getStartConfig().getConnectTimeout()) {
                                    connectRetries++;
                                    handler.sendEmptyMessageDelayed(3, 100);
                                } else {
                                    // 连接超时
                                    context.setLastError(new SDKError(SDKError.Category.Network, -1, new RuntimeException("connect timeout " + (connectRetries * 100))));
                                    context.trigger(Events.connectFailed);
                                }
                                break;
                            case 4:
                                // A fresh Response is made on each poll. The bytes already read
                                // stay in Context buffers between polls, so parsed becomes true
                                // only once header and body are both complete.
                                Response startResp = new Response();
                                SDKError ret;
                                // A non-null return means the socket read threw. An incomplete
                                // read returns null and leaves parsed false.
                                if ((ret = context.toReadStartResponse(startResp)) != null) {
                                    context.setLastError(ret);
                                    context.trigger(Events.startFailed);
                                } else if (startResp.parsed) {
                                    // On status 0 the audio URL is kept, and in async mode the
                                    // result URL as well. Both are later returned in the success
                                    // map.
                                    if (startResp.status == 0) {
                                        context.setURL(startResp.getAudioUrl());
                                        if (asyncRecognize) {
                                            context.setResultURL(startResp.getResultUrl());
                                        }
                                        context.trigger(Events.startOK);
                                    } else {
                                        // Status 57350 maps to Unknown_word with code -2001. Any
                                        // other non-zero status becomes a Server error that
                                        // carries the status itself.
                                        if (startResp.status == 57350) {
                                            context.setLastError(new SDKError(SDKError.Category.Unknown_word, -2001, new RuntimeException("start response error, code:" + startResp.status)));
                                        } else {
                                            context.setLastError(new SDKError(SDKError.Category.Server, startResp.status, new RuntimeException("start response error, code:" + startResp.status)));
                                        }
                                        context.trigger(Events.startFailed);
                                    }
                                } else if (context.isStartTimeout(startRetries * 200)) {
                                    context.setLastError(new SDKError(SDKError.Category.Network, -5, new RuntimeException("start timeout in " + (startRetries * 200))));
                                    context.trigger(Events.startFailed);
                                } else {
                                    startRetries++;
                                    handler.sendEmptyMessageDelayed(4, 200);
                                }
                                break;
                            case 5:
                                // The result read is held back while a start-response poll is
                                // still queued, so the two readers never share the header and body
                                // buffers at once.
                                if (handler.hasMessages(4)) {
                                    handler.sendEmptyMessageDelayed(5, 200);// wait for start msg
                                } else {
                                    Response resultResp = new Response();
                                    SDKError resultError;
                                    if ((resultError = context.toReadStopResponse(resultResp)) != null) {
                                        context.setLastError(resultError);
                                        context.trigger(Events.getResultFailed);
                                    }
                                    if (resultResp.parsed) {
                                        // On status 0 the response footer becomes the result. In
                                        // async mode it is replaced by the AsyncResult_Code
                                        // marker, and the caller gets the real result location
                                        // through online_result_url.
                                        if (resultResp.status == 0) {
                                            context.setResult(resultResp.footer);
                                            if (asyncRecognize) {
                                                context.setResult(context.AsyncResult_Code);
                                            }
                                            context.trigger(Events.gotResult);
                                        } else {
                                            context.setLastError(new SDKError(SDKError.Category.Server, resultResp.status, new RuntimeException("stop response error, code:" + resultResp.status)));
                                            context.trigger(Events.getResultFailed);
                                        }
                                    } else if (context.isStopTimeout(stopRetries * 200)) {
                                        context.setLastError(new SDKError(SDKError.Category.Network, -6, new RuntimeException("stop timeout in " + (stopRetries * 200))));
                                        context.trigger(Events.getResultFailed);
                                    } else {
                                        stopRetries++;
                                        handler.sendEmptyMessageDelayed(5, 200);
                                    }
                                }
                                break;
                            case 6:
                                // Every 350 ms, any chunks stored since the last poll are pushed.
                                // Once handleExternalEvent has set needResult, the poll asks for
                                // the result instead of rescheduling.
                                SDKError sendReturn = context.toSendVoice();
                                if (sendReturn != null) {
                                    context.setLastError(sendReturn);
                                    context.trigger(Events.sendVoiceFailed);
                                } else {
                                    if (context.isNeedResult()) {
                                        context.trigger(Events.getResult);
                                    } else {
                                        handler.sendEmptyMessageDelayed(6, 350);
                                    }
                                }
                                break;
                            case 7:
                                // Retries every 200 ms until toStop reports that the pending voice
                                // bytes and the stop packet are fully written. An
                                // SDKErrorException thrown here lands in the outer catch and is
                                // only logged.
                                if (!context.toStop()) {
                                    handler.sendEmptyMessageDelayed(7, 200);
                                }
                                break;
                            default:
                                LogBuffer.ONE.e("OnlinePriv", "unknown msg " + msg.what);
                        }
                    } catch (Exception e) {
                        LogBuffer.ONE.e("OnlinePriv", "process message " + msg.what, e);
                    }
                }
            }
        });
        try {
            // Building the Context starts address resolution at once, on a background thread when
            // the host is a name. Resolution can therefore finish before dnsing is entered.
            context = new Context(this.host, this.port);
            context.setIsAsyncRecog(asyncRecognize);
            context.setSocket_timeout(session.getStartConfig().getSocket_timeout());
        } catch (Exception e) {
            //Context.init exception.
            SDKError initErr = new SDKError(SDKError.Category.Device, -1003, e);
            // The constructor returns here, so stateMachine stays unset and no polling starts.
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivError_other, ByteUtils.toSingletonMap(initErr, "error"));
            return;
        }

        // The successful path is linear: dnsing, connecting, starting, sendingVoice,
        // gettingResult, then stopped. Each stage also accepts one failure event that finishes in
        // stopped, and getResult is the only way out of sendingVoice without an error.
        stateMachine = FlowBuilder.from(States.dnsing).transit(
                FlowBuilder.on(Events.dnsOK).to(States.connecting).transit(
                        FlowBuilder.on(Events.connectOK).to(States.starting).transit(
                                FlowBuilder.on(Events.startOK).to(States.sendingVoice).transit(
                                        FlowBuilder.on(Events.getResult).to(States.gettingResult).transit(
                                                FlowBuilder.on(Events.gotResult).finish(States.stopped),
                                                FlowBuilder.on(Events.getResultFailed).finish(States.stopped)
                                        ),
                                        FlowBuilder.on(Events.sendVoiceFailed).finish(States.stopped)
                                ),
                                FlowBuilder.on(Events.startFailed).finish(States.stopped)
                        ),
                        FlowBuilder.on(Events.connectFailed).finish(States.stopped)
                ),
                FlowBuilder.on(Events.dnsFailed).finish(States.stopped)
        );

        // 解析dns
        stateMachine.whenEnter(States.dnsing, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.dnsing.toString());//1
                // The address is already present when the host was numeric (stored synchronously
                // in the Context constructor) or when the resolver thread has finished.
                if (con.resolvedDns() != null) {
                    // dns已经被其它线程解析了, 直接触发下一个事件
                    con.trigger(Events.dnsOK);
                } else {
                    // 开启50ms循环
                    handler.sendEmptyMessageDelayed(2, 50);
                }
            }
        });

        // 连接服务器
        stateMachine.whenEnter(States.connecting, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.connecting.toString());//2
                // toConnect only opens the channel and begins a non-blocking connect. Completion
                // is polled through what 3.
                SDKError ret = con.toConnect();
                if (ret != null) {
                    con.setLastError(ret);
                    con.trigger(Events.connectFailed);
                } else {
                    // 等待连接完成，开启100ms循环
                    handler.sendEmptyMessageDelayed(3, 100);
                }
            }
        });

        // 发送开始请求
        stateMachine.whenEnter(States.starting, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.starting.toString());//3
                LogBuffer.ONE.d("OnlinePriv", "SM>>INFO : host-> " + host + ":" + port + " deviceID-> " + session.getUserId() + " appkey-> " + session.getAppId()
                        + " secret-> " + (TextUtils.isEmpty(session.getStartConfig().getSecret()) ? "" : "***") + " type-> " + session.getStartConfig().getServiceType());
                // requestId is a new random UUID for each start. authID is the app id alone, or
                // "appId@secret" when a secret is set; the log line above shows the secret only as
                // "***".
                SDKError ret = con.toStart(session.getSdkName(), session.getUserId(), session.getStartConfig().getUid(), UUID.randomUUID().toString(),
                        TextUtils.isEmpty(session.getStartConfig().getSecret()) ? session.getAppId() : session.getAppId() + "@" + session.getStartConfig().getSecret(),
                        session.getStartConfig().getOralText(), session.getStartConfig().getServiceType(), host, port);
                if (ret != null) {
                    con.setLastError(ret);
                    con.trigger(Events.startFailed);
                } else {
                    // The start response is polled in 200 ms steps through what 4.
                    handler.sendEmptyMessageDelayed(4, 200);
                }
            }
        });

        // 发送音频数据
        stateMachine.whenEnter(States.sendingVoice, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.sendingVoice.toString());//4
                // Voice is pushed through what 6 every 350 ms until getResult arrives.
                handler.sendEmptyMessageDelayed(6, 350);
            }
        });
        // 获取结束字符串
        stateMachine.whenEnter(States.gettingResult, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.gettingResult.toString());//5
                // Pending send polls are removed so that no voice packet is built after
                // stopSendVoice has taken the send buffer.
                handler.removeMessages(6);
                /** 点停,发送剩余录音数据并停止 */
                con.toSendVoice();
                con.stopSendVoice();
                /** 发送stop请求 */
                try {
                    // toStop returns false while bytes remain, and what 7 keeps retrying. Result
                    // polling through what 5 starts either way and waits on the socket.
                    if (!con.toStop()) {
                        handler.sendEmptyMessageDelayed(7, 200);
                    }
                    handler.sendEmptyMessageDelayed(5, 200);
                } catch (Exception e) {
                    // disconnected,
                    con.trigger(Events.getResultFailed);
                }
            }
        });

        // 最终状态
        stateMachine.whenEnter(States.stopped, new ContextHandler<Context>() {
            @Override
            public void call(Context con) throws Exception {
                LogBuffer.ONE.d("OnlinePriv", "SM>>" + States.stopped.toString());//6
                // stopped is set first, so that messages still queued in the handler are ignored
                // from here on.
                stopped = true;
                if (con.getLastError() != null) {
                    LogBuffer.ONE.e("OnlinePriv", "error:" + con.getLastError(), con.getLastError().exp);
                    HashMap<String, Object> info = ByteUtils.toSingletonMap(con.getLastError(), "error");
                    info.put("dns", con.resolvedDns());
                    // OnlineCH reports the usePort flag. Other modes compare port with
                    // ServerAddresses.portFor(false), because the mode test there is false, and
                    // report true only when the two differ.
                    if (session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH) {
                        info.put("port", usePort);
                    } else {
                        if (port == ServerAddresses.portFor(session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH)) {
                            info.put("port", false);
                        } else {
                            info.put("port", true);
                        }
                    }
                    // The last event picks the Arbitrator error: dnsFailed and connectFailed each
                    // have their own event, and start, send and result failures share
                    // exOnlinePrivError_other.
                    if (con.getLastEvent().equals(Events.dnsFailed))
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivError_dns, info);
                    else if (con.getLastEvent().equals(Events.connectFailed))
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivError_conn, info);
                    else
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivError_other, info);
                    return;
                } else if (con.getResult() == null) {
                    // Reached when the flow stopped without an error or a result, for example
                    // after the exception branch in gettingResult. It is reported as a Network -1
                    // "unknown" error.
                    LogBuffer.ONE.e("OnlinePriv", "nor error neither result");
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivError_other, ByteUtils.toSingletonMap(new SDKError(SDKError.Category.Network, -1, new RuntimeException("unknown")), "error"));
                } else {
                    LogBuffer.ONE.i("OnlinePriv", "result:" + con.getResult());
                    // The success map holds result, url, online_result_url (null unless async),
                    // dns and port.
                    HashMap<String, Object> info = ByteUtils.toSingletonMap(con.getResult(), "result");
                    info.put("url", con.getURL());
                    info.put("online_result_url", con.getResultURL()); // 异步识别
                    info.put("dns", con.resolvedDns());
                    if (session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH) {
                        info.put("port", usePort);
                    } else {
                        if (port == ServerAddresses.portFor(session.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH)) {
                            info.put("port", false);
                        } else {
                            info.put("port", true);
                        }
                    }
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlinePrivResult, info);
                }
            }
        });
        // Starting the flow enters dnsing at once, running its entry handler on the calling
        // thread.
        stateMachine.start(context);
    }

    /**
     * 连接失败重试
     */
    boolean stopped = false;
    /**
     * Poll counters for what 2, 3, 4 and 5 respectively. Each one only grows and is multiplied by
     * its loop's delay to measure elapsed time against a timeout.
     */
    int dnsRetries = 0;
    int connectRetries = 0;
    int startRetries = 0;
    int stopRetries = 0;

    /**
     * Created by the session. All delayed polling goes through this handler, so the callback's
     * steps run one at a time on its thread.
     */
    Handler handler;
    Context context;
    EasyFlow<Context> stateMachine;

    /**
     * Only eGetResult is acted on. needResult is set before triggering, so the what-6 poll, which
     * checks the flag, also asks for the result on its next run.
     */
    public void handleExternalEvent(ExternalEvents evt, HashMap<String, Object> arg) {
        if (stopped) {
            LogBuffer.ONE.i("OnlinePriv", "ignore evternal event:" + evt);
            // Once stopped in async mode, any external event is answered with exCancel carrying a
            // Network -1 error.
            if (asyncRecognize) {
                SDKError ret = new SDKError(SDKError.Category.Network, -1, new RuntimeException("connect timeout " + (connectRetries * 100)));
                Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exCancel, ByteUtils.toSingletonMap(ret, "error"));
            }
        } else {
            LogBuffer.ONE.i("OnlinePriv", "to handle evternal event:" + evt);
            if (ExternalEvents.eGetResult.equals(evt)) {
                context.needResult(true);
                context.safeTrigger(Events.getResult);
            } else {
                LogBuffer.ONE.w("OnlinePriv", "unhandled event:" + evt);
            }
        }
    }

    /**
     * Marks the session stopped so queued polls are dropped, then closes the socket.
     */
    public void release() {
        stopped = true;
        context.deinit();
    }

    /**
     * Per-session protocol state shared by the entry handlers and the polling callback. The voice
     * and stop methods are synchronized on it.
     */
    static class Context extends StatefulContext {
        /* states of recog */
        int _nextOpusIdx;
        /**
         * Holds at most one entry, keyed by host. The resolver thread writes it and the handler
         * thread reads it, hence a concurrent map.
         */
        final ConcurrentHashMap<String, InetSocketAddress> _addr = new ConcurrentHashMap<String, InetSocketAddress>(1);
        /**
         * A 1200-byte buffer reused for each voice packet: header, packed chunks, footer and total
         * length. stopSendVoice sets it to null, and toStop then puts the stop packet in it.
         */
        ByteBuffer _lastSendBB = ByteBuffer.allocate(1200);
        ByteBuffer _lastRecvBody = null;
        /**
         * Fixed 8-byte buffer for the response header, filled across polls until full.
         */
        ByteBuffer _lastRecvHead = ByteBuffer.wrap(new byte[8]);
        /**
         * True when the last packet was fully written. False means bytes remain in _lastSendBB,
         * or, after stopSendVoice, that the stop packet is not yet done.
         */
        boolean _lastSendBBDone = true;
        /**
         * A voice packet left half-written at stopSendVoice, which toStop writes out before the
         * stop packet.
         */
        ByteBuffer _pendingVoiceBB = null;
        private boolean _sendVoiceStopped = false;
        private boolean _needResult;
        /**
         * 1000 ms is the floor for the start wait, and toStart may raise it. stopTimeout is set
         * only by toStart.
         */
        int startTimeout = 1000;
        int stopTimeout;
        SDKError lastError;
        private String _result;
        private String _mp3URL;//用于返回mp3地址
        private String _resultURL;//用于返回异步识别结果的url
        private boolean isAsyncRecog = false;
        private int socket_timeout = 0;
        /**
         * Matches hosts made only of digits and dots, at least four characters long. Such hosts
         * are stored without starting a thread.
         */
        static Pattern IP4 = Pattern.compile("([0-9.]+){4}");
        /**
         * Marker stored as the result in async mode in place of the response footer.
         */
        static final String AsyncResult_Code = "AsyncResult_Code";

        public boolean isAsyncRecog() {
            return isAsyncRecog;
        }

        public void setIsAsyncRecog(boolean isAsyncRecog) {
            this.isAsyncRecog = isAsyncRecog;
        }

        public int getSocket_timeout() {
            return socket_timeout;
        }

        public void setSocket_timeout(int socket_timeout) {
            this.socket_timeout = socket_timeout;
        }

        public SDKError getLastError() {
            return lastError;
        }

        public void setLastError(SDKError lastError) {
            this.lastError = lastError;
        }

        Context(final String host, final int port) {
            super("cOnlinePriv");
            // A numeric host is parsed in place. A name needs a lookup inside the
            // InetSocketAddress constructor, which can block, so it runs on its own thread. An
            // unresolvable name still yields an address, but an unresolved one.
            if (IP4.matcher(host).matches()) {
                _addr.put(host, new InetSocketAddress(host, port));
            } else {
                // 域名在后台线程中解析
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _addr.put(host, new InetSocketAddress(host, port));
                        } catch (Exception e) {
                            LogBuffer.ONE.e("OnlinePriv", "resolve dns", e);
                        }
                    }
                }).start();
            }
        }

        /**
         * Returns the IP text of the single stored address. It returns null when none is stored
         * yet, or when the address is unresolved: getAddress is then null, and the resulting
         * exception is swallowed.
         */
        String resolvedDns() {
            try {
                if (_addr.size() > 0) {
                    for (InetSocketAddress addr : _addr.values()) {
                        return addr.getAddress().getHostAddress();
                    }
                }
            } catch (Exception ee) {
            }
            return null;
        }

        /**
         * Makes one non-blocking write and reports whether the buffer was drained. The caller
         * keeps the same buffer and calls again on a later poll to send the rest.
         */
        public static boolean tryFullWrite(ByteChannel ch, ByteBuffer bb) throws IOException {
            int n = ch.write(bb);
            if (n > 0) LogBuffer.ONE.i("OnlinePriv", "wrote " + n + " bytes to network as required " + bb.limit());
            return bb.limit() == bb.position();
        }

        /**
         * Same as tryFullWrite but for reading. The header buffer fills over several calls and is
         * complete when its position reaches its limit.
         */
        public boolean tryFullRead(ByteChannel ch, ByteBuffer bb) throws IOException {
            int n = ch.read(bb);
            if (n > 0) LogBuffer.ONE.i("OnlinePriv", "read " + n + " bytes from network");
            return bb.limit() == bb.position();
        }

        /**
         * Reads a body of the given length into _lastRecvBody, starting at min(length, 1200) bytes
         * and doubling up to length. For 3000 the capacity goes 1200, then 2400, then 3000. It
         * returns true only when that many bytes are in; a length of 0 is complete at once.
         */
        private boolean tryFullReadBody(ByteChannel ch, int length) throws IOException {
            if (length < 0)
                throw new IOException("invalid body length " + length);
            if (_lastRecvBody == null)
                _lastRecvBody = ByteBuffer.allocate(Math.min(length, 1200));
            while (true) {
                if (!_lastRecvBody.hasRemaining()) {
                    // The body is complete only when the buffer is full and its capacity equals
                    // the requested length.
                    if (_lastRecvBody.capacity() == length)
                        return true;
                    ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) length, _lastRecvBody.capacity() * 2L));
                    // The bytes read so far are copied into the larger buffer, and its position
                    // stays after them, so the next read appends.
                    _lastRecvBody.flip();
                    grown.put(_lastRecvBody);
                    _lastRecvBody = grown;
                }
                int n = ch.read(_lastRecvBody);
                // A read of 0 (no data yet) or -1 (end of stream) returns false and keeps the
                // partial body, so the caller's timeout decides when to give up.
                if (n <= 0)
                    return false;
                LogBuffer.ONE.i("OnlinePriv", "read " + n + " bytes from network");
            }
        }

        /**
         * Callers pass startRetries * 200, so this becomes true once the elapsed poll time exceeds
         * startTimeout.
         */
        boolean isStartTimeout(int ms) {
            return ms > startTimeout;
        }

        boolean isStopTimeout(int ms) {
            return ms > stopTimeout;
        }

        /**
         * Non-blocking channel opened by toConnect and closed by deinit.
         */
        SocketChannel _sc;

        /**
         * Returns null both when the response is complete and when it is still partial; the caller
         * checks resp.parsed to tell these apart. Only an exception becomes a Network -6 error.
         */
        SDKError toReadStopResponse(Response resp) {
            try {
                if (!tryFullRead(_sc, _lastRecvHead))
                    return null;

                // The header is parsed again on every poll once it is full, which gives bodyLength
                // for the body read.
                resp.parseHeader(_lastRecvHead.array());

                if (!tryFullReadBody(_sc, resp.bodyLength))
                    return null;

                resp.parseBody(_lastRecvBody.array());
            } catch (Exception ex) {
                return new SDKError(SDKError.Category.Network, -6, ex);
            }

            return null;
        }

        SDKError toReadStartResponse(Response resp) {
            try {
                if (!tryFullRead(_sc, _lastRecvHead))
                    return null;

                resp.parseHeader(_lastRecvHead.array());

                if (!tryFullReadBody(_sc, resp.bodyLength))
                    return null;

                resp.parseBody(_lastRecvBody.array());

                // Resetting after a complete start response lets the stop response be read into
                // the same buffers from the beginning.
                _lastRecvHead.clear();
                _lastRecvBody = null;
            } catch (Exception ex) {
                return new SDKError(SDKError.Category.Network, -5, ex);
            }

            return null;
        }

        /**
         * First finishes any half-written packet. Then, while each write completes, it builds and
         * sends packets from unsent chunks, stopping when it runs out of chunks or the socket
         * would block. It returns null once sending is stopped, and socket errors become Network
         * -3.
         */
        synchronized SDKError toSendVoice() {
            if (_sendVoiceStopped)
                return null;
            try {
                if (!_lastSendBBDone) {
                    _lastSendBBDone = tryFullWrite(_sc, _lastSendBB);
                }
                while (_lastSendBBDone) {
                    if (_nextOpusIdx < Store.instance.opusStore.getChunkCount()) {
                        _lastSendBB.clear();
                        RequestPacket.writeHeader(_lastSendBB);

                        // Chunks are packed while each one is strictly smaller than the space
                        // left. With 400-byte chunks, the first two fit (1182 leaves 782, then
                        // 382), the third does not, and the packet carries two chunks.
                        int remaining = 1182;
                        while (_nextOpusIdx < Store.instance.opusStore.getChunkCount()) {
                            byte[] onePacket = Store.instance.opusStore.getChunk(_nextOpusIdx, Store.Consumer.onlinePriv);
                            if (remaining > onePacket.length) {
                                _lastSendBB.put(onePacket);
                                remaining -= onePacket.length;
                                _nextOpusIdx++;
                            } else
                                break;
                        }
                        RequestPacket.writeFooter(_lastSendBB);
                        RequestPacket.writeTotalLength(_lastSendBB);
                        // The buffer is flipped for writing. A partial write leaves
                        // _lastSendBBDone false, which ends the loop until the next poll.
                        _lastSendBB.flip();
                        _lastSendBBDone = tryFullWrite(_sc, _lastSendBB);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, -3, e);
            }
            return null;
        }

        /**
         * Freezes voice sending. A half-written packet moves to _pendingVoiceBB. The null buffer
         * tells toStop to build the stop packet, and the false flag keeps toStop from returning
         * early.
         */
        synchronized void stopSendVoice() {
            _sendVoiceStopped = true;
            _pendingVoiceBB = _lastSendBBDone ? null : _lastSendBB;
            _lastSendBBDone = false;
            _lastSendBB = null;
        }

        /**
         * Returns true once the stop packet is fully written. It first drains the pending voice
         * packet, builds the stop packet once (type 224 in async mode, otherwise 16), and on later
         * calls writes again from the same buffer. IO errors are rethrown as Network -4.
         */
        synchronized boolean toStop() throws SDKErrorException {
            // After a full write of the stop packet, repeated calls from gettingResult and what 7
            // return at once without resending.
            if (_lastSendBBDone)
                return true;
            try {
                if (_pendingVoiceBB != null) {
                    if (!tryFullWrite(_sc, _pendingVoiceBB))
                        return false;
                    _pendingVoiceBB = null;
                }
                if (_lastSendBB == null) {
                    int type;
                    if (isAsyncRecog) {
                        type = 224;
                    } else {
                        type = 16;
                    }
                    RequestPacket stopPacket = new RequestPacket(type, new HashSet<ResultItem>());
                    _lastSendBB = ByteBuffer.wrap(stopPacket.toBytes());
                }
                int n = _sc.write(_lastSendBB);
                if (n != _lastSendBB.limit()) {
                    LogBuffer.ONE.w("OnlinePriv", "short wrote for stop:" + n);
                    _lastSendBBDone = false;
                } else
                    _lastSendBBDone = true;
            } catch (Exception e) {
                throw new SDKErrorException(new SDKError(SDKError.Category.Network, -4, e));
            }
            return _lastSendBBDone;
        }

        /**
         * Builds the start request from type-tagged items and sends it in one non-blocking write;
         * a short write is a Network -2 error. It then sizes both timeouts from the text length,
         * so start() must run before any response polling.
         */
        SDKError toStart(String product, String deviceID, String userId, String requestId, String authID, String oralText, String type, String host, int port) {
            Set<ResultItem> ri = new HashSet<ResultItem>(10);
            ri.add(new ResultItem(2, "opus"));
            ri.add(new ResultItem(19, product));
            ri.add(new ResultItem(18, deviceID));
            // When there is no user id, the device id is sent in item 12 instead.
            if (userId != null)
                ri.add(new ResultItem(12, userId));//兼顾userId为null时的处理
            else
                ri.add(new ResultItem(12, deviceID));
            ri.add(new ResultItem(29, "1"));
            ri.add(new ResultItem(24, oralText));
            ri.add(new ResultItem(25, type));
            ri.add(new ResultItem(28, requestId));
            //增加对IP+端口的支持
            ri.add(new ResultItem(-38, host + ":" + String.valueOf(port)));
            for (ResultItem i : ri) {
                LogBuffer.ONE.i("OnlinePriv", String.format("%x:%s", i.type, i.text));
            }
            // Added after the logging loop, so the app id and secret never reach the log.
            ri.add(new ResultItem(13, authID));
            try {
                RequestPacket startPacket = new RequestPacket(1, ri);
                byte[] startByte = startPacket.toBytes();
                int n = _sc.write(ByteBuffer.wrap(startByte));
                if (n != startByte.length)
                    return new SDKError(SDKError.Category.Network, -2, new RuntimeException("short write for start:" + n));
            } catch (Exception ee) {
                return new SDKError(SDKError.Category.Network, -2, ee);
            }
            // Each 10 characters, rounded up, add 500 ms to the start wait, and startTimeout only
            // grows. For 25 characters: (25 + 9) / 10 = 3, giving 1500 ms for start and, with
            // socket_timeout 0, 3000 ms for stop.
            int timeout = ((oralText.length() + 9) / 10) * 500;
            if (timeout > startTimeout)
                startTimeout = timeout;

            if (socket_timeout == 0) {
                stopTimeout = ((oralText.length() + 9) / 10) * 1000;
            } else {
                stopTimeout = socket_timeout;
            }
            return null;
        }

        /**
         * Opens a non-blocking channel and begins connecting to the single stored address. The
         * connect usually returns while still pending, and isConnected completes it.
         */
        SDKError toConnect() {
            try {
                _sc = SocketChannel.open();
                _sc.configureBlocking(false);
                for (SocketAddress s : _addr.values()) {
                    _sc.connect(s);
                    break;
                }
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, -1, e);
            }
            return null;
        }

        /**
         * finishConnect returns false while the connect is pending, true once it is established,
         * and throws if it failed.
         */
        boolean isConnected() throws IOException {
            return _sc.finishConnect();
        }

        /**
         * Set by handleExternalEvent and read by the what-6 poll.
         */
        public void needResult(boolean b) {
            _needResult = b;
        }

        public boolean isNeedResult() {
            return _needResult;
        }

        /**
         * Closes the channel, ignoring errors, and clears it. A second call then does nothing.
         */
        public void deinit() {
            if (_sc != null) {
                try {
                    _sc.close();
                } catch (Exception ee) {
                }
                _sc = null;
            }
        }

        void setResult(String s) {
            _result = s;
        }

        String getResult() {
            return _result;
        }

        public void setURL(String s) {
            _mp3URL = s;
        }

        public String getURL() {
            return _mp3URL;
        }

        public String getResultURL() {
            return _resultURL;
        }

        public void setResultURL(String resultURL) {
            this._resultURL = resultURL;
        }
    }

    /**
     * Events that the caller sends into handleExternalEvent.
     */
    public enum ExternalEvents {
        eGetResult,
    }

    /**
     * Internal flow events. Each failure event finishes in stopped, and the last one fired tells
     * the stopped handler which Arbitrator error to send.
     */
    public enum Events implements EventEnum {
        dnsFailed,
        dnsOK,
        connectFailed,
        connectOK,
        startOK,
        startFailed,
        sendVoiceFailed,
        getResult,
        gotResult,
        getResultFailed
    }

    /**
     * Flow states in the order the successful path visits them. stopped is the only final state.
     */
    public enum States implements StateEnum {
        dnsing,
        connecting,
        starting,
        sendingVoice,
        gettingResult,
        stopped
    }
}
