package app.task;

import activity.BackDispatcher;
import activity.ComponentHost;

import analytics.MetricsCollector;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.metrics.EditingEndedEvent;
import android.media.metrics.EditingSession;
import android.media.metrics.MediaItemInfo;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.v_2;

import audio.AudioManagerHolder;

import checks.Checks;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import common.Container;

import core.ArtworkDecodeTask;
import core.Binding;
import core.DispatchReceiver;
import core.Entry;
import core.MediaEditorExclusionsRunnable;
import core.TaskRunnable;

import export.ArtworkRequest;
import export.BitmapConsumer;
import export.EditingEventBuilders;
import export.EditingEventSetters;
import export.EditingMetrics;
import export.EditingReporter;
import export.ExportCallback;
import export.ExportCoordinator;
import export.ExportResult;
import export.ExportSession;
import export.ResultBuilder;

import helper.ResultFiller;

import io.Closer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import locks.LockHolder;

import media.MediaTimeline;
import media.Period;
import media.ProcessingError;

import player.PlaybackState;
import player.PlayerImpl;
import player.PlayerRef;
import player.PlaylistTimeline;
import player.SourceHolder;
import player.ValueChangedEvent;

import power.LockRelease;

import serial.SerialExecutor;

import source.CaptureResult;

import tasks.CompletionSource;

import track.TrackList;
import track.TrackSource;

import transform.FrameInfo;
import transform.FrameProcessor;
import transform.FrameSource;
import transform.ProcessingPipeline;
import transform.Task;
import transform.TaskExecutor;

import update.PlaybackUpdate;

import util.Condition;
import util.EventDispatcher;
import util.HandlerWrapper;
import util.Logger;
import util.NetworkTypeObserver;
import util.PendingMessage;
import util.ProcessingException;
import util.Size;
import util.TelephonyListener;

/**
 * Runs one of several deferred tasks on a target and an argument, chosen by type.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Which of target and argument are read, and the class each is cast to, depends entirely on
     * type; a mismatched pair throws ClassCastException when run.
     */
    public final Object argument;
    public final Object target;
    public final int type;

    /**
     * Nothing is checked here. Any type outside 0 to 28 falls through to the playback metrics case
     * in run.
     */
    public DispatchRunnable(int type, Object target, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        PowerManager.WakeLock wakeLock;
        WifiManager.WifiLock wifiLock;
        switch (type) {
            case 0:
                ((TypefaceCallback) target).onTypefaceLoaded((Typeface) argument);
                return;
            case 1:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                CompletionSource completionSource = (CompletionSource) argument;
                Container messagingContainer = FirebaseMessaging.k;
                // A failure from the call is stored on the task instead of thrown, so the runner
                // thread never sees it and waiters get the exception.
                try {
                    completionSource.setResult(firebaseMessaging.a());
                    return;
                } catch (Exception e) {
                    completionSource.task.setException(e);
                    return;
                }
            case 2:
                MediaEditorExclusionsRunnable exclusionsRunnable = (MediaEditorExclusionsRunnable) target;
                CompletionSource completionSource2 = (CompletionSource) argument;
                // As in case 1, an exception from call fails the task rather than escaping run.
                try {
                    completionSource2.setResult(exclusionsRunnable.call());
                    return;
                } catch (Exception e2) {
                    completionSource2.task.setException(e2);
                    return;
                }
            case 3:
                ComponentHost._access$addObserverForBackInvoker((v_2) target, (BackDispatcher) argument);
                return;
            case 4:
                Binding binding = (Binding) target;
                ArtworkRequest artworkRequest = (ArtworkRequest) argument;
                ((EventDispatcher) binding.dispatcher).send(-1, new ArtworkDecodeTask(binding, artworkRequest));
                return;
            case 5:
                ((BitmapConsumer) target).onBitmap((Bitmap) argument);
                return;
            case 6:
                // Order matters: the result is built and listeners are told before metrics are
                // reported. The pending export is cleared last.
                ExportCallback exportCallback = (ExportCallback) target;
                Container sessionContainer = exportCallback.container;
                TrackList trackList = ((TrackSource) argument).build();
                Entry entry = exportCallback.names;
                String first = (String) entry.first;
                String second = (String) entry.second;
                ExportSession exportSession = (ExportSession) sessionContainer.value;
                ResultBuilder resultBuilder = exportSession.resultBuilder;
                ResultFiller.fill(resultBuilder, trackList, first, second);
                Container coordinatorContainer = exportSession.coordinatorRef;
                ExportResult exportResult = resultBuilder.build();
                ExportCoordinator coordinator = (ExportCoordinator) coordinatorContainer.value;
                // The coordinator is marked ended before the result is posted to its listeners.
                coordinator.onEnded();
                coordinator.listeners.send(-1, new TaskRunnable(5, coordinatorContainer, exportResult));
                if (coordinator.hasMetrics()) {
                    EditingMetrics metrics = coordinator.metrics;
                    // getClass() is used only as a null check; a null metrics object throws here.
                    metrics.getClass();
                    EditingReporter reporter = metrics.reporter;
                    EditingEndedEvent.Builder builder = EditingEventBuilders.create(metrics.status(1));
                    metrics.populate(builder, exportResult);
                    ArrayList itemInfos = EditingMetrics.toMediaItemInfos(exportResult.items);
                    for (int i = 0; i < itemInfos.size(); i++) {
                        EditingEventSetters.addInputItem(builder, (MediaItemInfo) itemInfos.get(i));
                    }
                    EditingEventSetters.setOutputItem(builder, EditingMetrics.outputItem(exportResult));
                    EditingEndedEvent endedEvent = builder.build();
                    // The ended event is reported at most once per reporter. With no session,
                    // reported stays false and nothing is sent.
                    if (!reporter.reported) {
                        EditingSession editingSession = reporter.session;
                        if (editingSession != null) {
                            editingSession.reportEditingEndedEvent(endedEvent);
                            reporter.reported = true;
                        }
                    }
                    // The reporter is closed whether or not the event went out. A close failure is
                    // only logged, so the pending export below is still cleared.
                    try {
                        Closer.close(reporter);
                    } catch (Exception e4) {
                        Logger.warn("EditingMetricsCollector", "error while closing the metrics reporter", e4);
                    }
                }
                coordinator.pending = null;
                return;
            case 7:
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) this.argument, false);
                return;
            case 8:
                // The manager is stored before the condition opens, so a thread blocked on it sees
                // the field already set.
                AudioManagerHolder.audioManager = (AudioManager) ((Context) target).getSystemService("audio");
                ((Condition) argument).open();
                return;
            case 9:
                Binding binding2 = (Binding) target;
                Object newValue = argument;
                // The new value is stored even when equal to the old one. A null old value makes
                // equals throw.
                Object oldValue = binding2.value;
                binding2.value = newValue;
                // The internal player and listeners are told only on a real change, so setting the
                // same value twice sends nothing.
                if (!oldValue.equals(newValue)) {
                    PlayerImpl player = ((PlayerRef) binding2.listener).player;
                    ((Integer) oldValue).getClass();
                    int intValue = ((Integer) newValue).intValue();
                    // verifyThread runs before any message is built, so a call from the wrong
                    // thread sends nothing.
                    player.verifyThread();
                    HandlerWrapper handlerWrapper = player.internalPlayer.handler;
                    handlerWrapper.getClass();
                    PendingMessage pendingMessage = HandlerWrapper.obtain();
                    pendingMessage.message = handlerWrapper.handler.obtainMessage(40, intValue, 0);
                    pendingMessage.send();
                    player.listeners.send(21, new ValueChangedEvent(intValue));
                    return;
                }
                return;
            case 10:
                NetworkTypeObserver observer = (NetworkTypeObserver) target;
                Context context = (Context) argument;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // The receiver is built with kind 1 and this observer, which case 11 reads back as
                // receiver.target.
                context.registerReceiver(new DispatchReceiver(1, observer), intentFilter);
                return;
            case 11:
                DispatchReceiver receiver = (DispatchReceiver) target;
                Context context2 = (Context) argument;
                NetworkTypeObserver networkObserver = (NetworkTypeObserver) receiver.target;
                ConnectivityManager connectivityManager = (ConnectivityManager) context2.getSystemService("connectivity");
                // The result stays 0 when there is no connectivity service or reading the active
                // network throws SecurityException.
                int networkType = 0;
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = null;
                    boolean denied = false;
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException e) {
                        denied = true;
                    }
                    if (!denied) {
                        // A missing or disconnected active network gives 1, whatever its type.
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            networkType = 1;
                        } else {
                            int connectionType = activeNetworkInfo.getType();
                            if (connectionType == 0 || connectionType == 4 || connectionType == 5) {
                                // Cellular connections are classified by their subtype.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break;
                                    case 13:
                                        networkType = 5;
                                        break;
                                    case 18:
                                        networkType = 2;
                                        break;
                                    case 20:
                                        // Subtype 20 maps to 9 only on API 29 or later; older
                                        // levels get 0.
                                        networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                        break;
                                    default:
                                        networkType = 6;
                                        break;
                                }
                            } else if (connectionType == 1) {
                                networkType = 2;
                            } else if (connectionType == 6) {
                                networkType = 5;
                            } else if (connectionType == 9) {
                                networkType = 7;
                            } else {
                                networkType = 8;
                            }
                        }
                    }
                }
                // Below API 31, or for any result but 5, the observer is updated directly.
                // Otherwise this case does not update it, except in the fallback below.
                if (Build.VERSION.SDK_INT < 31 || networkType != 5) {
                    networkObserver.updateNetworkType(networkType);
                    return;
                }
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context2.getSystemService("phone");
                    // getClass() throws if the phone service is missing. The catch below then
                    // reports 5.
                    telephonyManager.getClass();
                    TelephonyListener telephonyListener = new TelephonyListener(networkObserver);
                    telephonyManager.registerTelephonyCallback(networkObserver.executor, telephonyListener);
                    // The callback is unregistered straight after registering, so it is not left
                    // attached.
                    telephonyManager.unregisterTelephonyCallback(telephonyListener);
                    return;
                } catch (RuntimeException e) {
                    // Any runtime failure while registering falls back to 5, the value already
                    // computed.
                    networkObserver.updateNetworkType(5);
                    return;
                }
            case 12:
                LockRelease lockRelease = (LockRelease) target;
                AtomicBoolean atomicBoolean = (AtomicBoolean) argument;
                LockHolder lockHolder = (LockHolder) lockRelease.holder;
                lockHolder.getClass();
                // A release thread is started only if the flag is still set when this runs.
                if (atomicBoolean.get()) {
                    new Thread(new DispatchRunnable(13, lockHolder, atomicBoolean), "ExoPlayer:WakeLockManager").start();
                }
                return;
            case 13:
                LockHolder wakeLockHolder = (LockHolder) target;
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) argument;
                // The flag is checked again under the holder's lock, so one cleared after the
                // thread started skips the release. A null lock is skipped too.
                synchronized (wakeLockHolder) {
                    if (atomicBoolean2.get() && (wakeLock = (PowerManager.WakeLock) wakeLockHolder.lock) != null) {
                        wakeLock.release();
                    }
                }
                return;
            case 14:
                LockRelease lockRelease2 = (LockRelease) target;
                AtomicBoolean atomicBoolean3 = (AtomicBoolean) argument;
                LockHolder lockHolder2 = (LockHolder) lockRelease2.holder;
                lockHolder2.getClass();
                if (atomicBoolean3.get()) {
                    new Thread(new DispatchRunnable(15, lockHolder2, atomicBoolean3), "ExoPlayer:WifiLockManager").start();
                }
                return;
            case 15:
                LockHolder wifiLockHolder = (LockHolder) target;
                AtomicBoolean atomicBoolean4 = (AtomicBoolean) argument;
                // Same re-check as case 13, for the Wi-Fi lock.
                synchronized (wifiLockHolder) {
                    if (atomicBoolean4.get() && (wifiLock = (WifiManager.WifiLock) wifiLockHolder.lock) != null) {
                        wifiLock.release();
                    }
                }
                return;
            case 16:
                SerialExecutor serialExecutor = (SerialExecutor) target;
                Runnable runnable = (Runnable) argument;
                serialExecutor.getClass();
                // finally schedules the next runnable even when this one throws; the exception
                // still escapes run.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 17:
                ((FrameSource) target).listener.onError(ProcessingError.from((Exception) argument, -9223372036854775807L));
                return;
            case 18:
                ((FrameProcessor) target).listener.onError(ProcessingError.from((InterruptedException) argument, -9223372036854775807L));
                return;
            case 19:
                ((FrameProcessor) target).listener.onValue(((FrameInfo) argument).format.value);
                return;
            case 20:
                ((ProcessingPipeline) target).listener.onError(ProcessingError.from((InterruptedException) argument, -9223372036854775807L));
                return;
            case 21:
                ((ProcessingPipeline) target).listener.onError(ProcessingError.from((ProcessingException) argument, -9223372036854775807L));
                return;
            case 22:
                ((ProcessingPipeline) target).listener.onError((ProcessingError) argument);
                return;
            case 23:
                Size size = (Size) argument;
                ((ProcessingPipeline) target).listener.onOutputSizeChanged(size.width, size.height);
                return;
            case 24:
                TaskExecutor taskExecutor = (TaskExecutor) target;
                Task task = (Task) argument;
                taskExecutor.getClass();
                // Task exceptions go to the executor's handler and are not rethrown.
                try {
                    task.run();
                    return;
                } catch (Exception e5) {
                    taskExecutor.handleException(e5);
                    return;
                }
            case 25:
                PlayerImpl playerImpl = (PlayerImpl) target;
                PlaybackUpdate playbackUpdate = (PlaybackUpdate) argument;
                // Each update carries how many queued operations it acknowledges. The state is
                // applied only once the count reaches 0. For example, 3 pending minus 2
                // acknowledged leaves 1 and the update is held back.
                int pendingAcks = playerImpl.pendingOperationAcks - playbackUpdate.operationAcks;
                playerImpl.pendingOperationAcks = pendingAcks;
                // The discontinuity reason is recorded even while acks are still pending, so a
                // later update at zero still reports it.
                if (playbackUpdate.positionDiscontinuity) {
                    playerImpl.pendingDiscontinuityReason = playbackUpdate.discontinuityReason;
                    playerImpl.pendingDiscontinuity = true;
                }
                if (pendingAcks == 0) {
                    MediaTimeline newTimeline = ((PlaybackState) playbackUpdate.state).timeline;
                    // When the timeline goes from non-empty to empty, the masked window index and
                    // position are reset.
                    if (!playerImpl.playbackState.timeline.isEmpty() && newTimeline.isEmpty()) {
                        playerImpl.maskingWindowIndex = -1;
                        playerImpl.maskingPositionMs = 0L;
                    }
                    if (!newTimeline.isEmpty()) {
                        List asList = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);
                        // There must be exactly one child timeline per source holder, in the same
                        // order. A mismatch fails checkState before any holder is changed.
                        Checks.checkState(asList.size() == playerImpl.sourceHolders.size());
                        for (int i7 = 0; i7 < asList.size(); i7++) {
                            ((SourceHolder) playerImpl.sourceHolders.get(i7)).timeline = (MediaTimeline) asList.get(i7);
                        }
                    }
                    boolean pendingDiscontinuity = playerImpl.pendingDiscontinuity;
                    Period period = playerImpl.period;
                    long positionUs = -9223372036854775807L;
                    int windowIndex = -1;
                    boolean discontinuity = false;
                    if (pendingDiscontinuity) {
                        boolean bothEmpty = ((PlaybackState) playbackUpdate.state).timeline.isEmpty() && playerImpl.playbackState.timeline.isEmpty();
                        boolean samePeriod = ((PlaybackState) playbackUpdate.state).periodId.matches(playerImpl.playbackState.periodId);
                        boolean samePosition = ((PlaybackState) playbackUpdate.state).discontinuityPositionUs == playerImpl.playbackState.positionUs;
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period and position are unchanged.
                        discontinuity = !bothEmpty && (!samePeriod || !samePosition);
                        if (discontinuity) {
                            windowIndex = playerImpl.currentWindowIndex();
                            // For an empty timeline or an ad period, the raw discontinuity
                            // position is used.
                            if (newTimeline.isEmpty() || ((PlaybackState) playbackUpdate.state).periodId.isAd()) {
                                positionUs = ((PlaybackState) playbackUpdate.state).discontinuityPositionUs;
                            } else {
                                PlaybackState state = (PlaybackState) playbackUpdate.state;
                                CaptureResult periodId = state.periodId;
                                long discontinuityPositionUs = state.discontinuityPositionUs;
                                Object periodUid = periodId.periodUid;
                                // period is a reused scratch object, filled here by getPeriod.
                                newTimeline.getPeriod(periodUid, period);
                                // The period's offset in its window is added. For example,
                                // 2,000,000 us into a period that starts 500,000 us into the
                                // window gives 2,500,000 us.
                                positionUs = discontinuityPositionUs + period.positionInWindowUs;
                            }
                        }
                    }
                    // The flag is cleared before the state update, so a discontinuity is not
                    // reported twice.
                    playerImpl.pendingDiscontinuity = false;
                    playerImpl.updatePlaybackState((PlaybackState) playbackUpdate.state, 1, discontinuity, playerImpl.pendingDiscontinuityReason, positionUs, windowIndex);
                    return;
                }
                return;
            case 26:
                ((MetricsCollector) target).session.reportTrackChangeEvent((TrackChangeEvent) argument);
                return;
            case 27:
                ((MetricsCollector) target).session.reportNetworkEvent((NetworkEvent) argument);
                return;
            case 28:
                ((MetricsCollector) target).session.reportPlaybackErrorEvent((PlaybackErrorEvent) argument);
                return;
            // Every type not matched above, not only 29, is treated as playback metrics.
            default:
                ((MetricsCollector) target).session.reportPlaybackMetrics((PlaybackMetrics) argument);
                return;
        }
    }
}
