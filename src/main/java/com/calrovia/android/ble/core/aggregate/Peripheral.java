/*
 * Base class for one Bluetooth LE device that acts as its own GATT callback. It runs a device from
 * connection through to data delivery. connect() opens a GATT link. onConnectionStateChange starts
 * a delayed service discovery. onServicesDiscovered either reads the device-info characteristics
 * (first time) or enables notifications. Each successful read is checked for authorization and
 * CTEI, and each descriptor write enables the next notification until afterDescriptorWrite runs.
 * Incoming and written frames go to the link layer S. The methods share connectionState, the
 * userDisconnect flag and several timer Disposables, which each callback cancels or replaces to
 * keep only one pending retry.
 */
package com.calrovia.android.ble.core.aggregate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.BleBroadcastReceiver;
import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.listener.InnerConnectionStatusReceiver;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.HoldingMeasureData;
import com.calrovia.android.ble.core.serializer.Protocol;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.utils.Ctei;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.validation.DeviceAuthorizationValidation;
import com.calrovia.android.ble.core.valueobject.BluetoothGattAttributes;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.core.valueobject.DeviceInfoUUID;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hash code use only id, which is the device address except in the String
 * constructor, so two instances for the same address compare equal.
 */
@EqualsAndHashCode(of = "id", callSuper = false)
public abstract class Peripheral<S extends LLayer> extends BluetoothGattCallback implements Protocol {

	@Getter
	private String id;

	@Getter
	@Setter
	protected BluetoothDevice bluetoothDevice;

	@Getter
	protected BluetoothGatt bluetoothGatt;

	@Getter
	@Setter
	protected DeviceInfo deviceInfo;

	@Getter
	protected BluetoothGattAttributes bluetoothGattAttributes;
	@Getter
	@Setter
	protected boolean isBinding;

	/**
	 * Built by reflection in initLLayer, which is called at the end of every constructor; it stays
	 * null when the type argument cannot be resolved or its constructor fails.
	 */
	protected S lLayer;

	@Setter
	@Getter
	private BindReceiver bindReceiver;

	@Setter
	private InnerConnectionStatusReceiver connectionStatusReceivers;

	/**
	 * Several guards compare ordinals, so they depend on CONNECTING and CONNECT_GATT keeping their
	 * declaration order relative to the later states.
	 */
	@Getter
	protected ConnectionState connectionState = ConnectionState.CONNECTION_UNINITIALIZED;

	@Setter
	@Getter
	private Consumer<AbstractMeasureData> consumer;

	@Setter
	@Getter
	private DeviceSource deviceSource = DeviceSource.INITIALIZED;

	/**
	 * 连接尝试次数
	 */
	protected int connectTimes = 0;

	/**
	 * Connect timeout for the non-auto path; it is disposed by any connection state callback, by
	 * disconnect and by tempDisconnect.
	 */
	private Disposable timeout;

	/**
	 * The device type comes from the concrete subclass's class and the protocol type from
	 * getProtocolType; initLLayer runs last so the layer's constructor receives an instance whose
	 * fields are already set.
	 */
	public Peripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.id = device.getAddress();
		this.bluetoothDevice = device;
		this.deviceInfo = new DeviceInfo(device, rssi, scanRecord);
		String deviceType = PeripheralFactory.getDeviceType(getClass());
		this.deviceInfo.setDeviceType(deviceType);
		this.deviceInfo.setProtocolType(getProtocolType());
		initLLayer();
	}

	public Peripheral(ScanResult result) {
		this.id = result.getDevice().getAddress();
		this.bluetoothDevice = result.getDevice();
		this.deviceInfo = new DeviceInfo(result);
		String deviceType = PeripheralFactory.getDeviceType(getClass());
		this.deviceInfo.setDeviceType(deviceType);
		this.deviceInfo.setProtocolType(getProtocolType());
		initLLayer();
	}

	/**
	 * Leaves bluetoothDevice null and sets no device or protocol type, so setBluetoothDevice must
	 * be called before connect(), which calls connectGatt on that device.
	 */
	public Peripheral(String id) {
		this.id = id;
		this.deviceInfo = new DeviceInfo(id);
		initLLayer();
	}

	/**
	 * Pending delayed discoverServices call, scheduled by discoverService(int, boolean) and
	 * cancelled by onServicesDiscovered.
	 */
	private Disposable discoverServiceDisposable;
	/**
	 * Pending retry after a GATT error or a failed discovery; onConnectionStateChange disposes it
	 * before scheduling its own.
	 */
	private Disposable reconnectDisposable;
	/**
	 * Auto-connect polling loop, stopped by the first connection state callback or by either
	 * disconnect method.
	 */
	private Disposable intervalConnectDisposable;

	public void connect() {

		// 手机蓝牙未打开，或者已经越过连接中状态，直接拦截
		if (!BluetoothClient.getClient().isBluetoothEnabled()
				|| this.connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
			return;
		}
		Log.i(EventType.NOR, id, "进入连接流程");
		// userDisconnect is set by disconnect() and cleared by reConnect() or by disconnect's
		// close path, so no new connection starts in between.
		if (userDisconnect) {
			return;
		}
		// A second call while still CONNECTING passes the ordinal guard; the disposals below then
		// keep only one timer or polling loop alive.
		updateConnectStatus(ConnectionState.CONNECTING);
		final BluetoothDevice remoteDevice = this.bluetoothDevice;
		boolean allowAutoConnect = isAllowAutoConnect();
		if (allowAutoConnect) {
			Log.i(EventType.NOR, id, "使用自动连接流程");
			Log.i(EventType.NOR, id, this.id + " - use auto connect");

			if (this.intervalConnectDisposable != null && !this.intervalConnectDisposable.isDisposed()) {
				this.intervalConnectDisposable.dispose();
			}
			// Ticks at 0 ms and then every 3000 ms. Each tick closes the previous gatt and opens a
			// fresh autoConnect gatt while the state is at most CONNECT_GATT.
			intervalConnectDisposable = Observable.interval(0, 3 * 1000, TimeUnit.MILLISECONDS).subscribe((e) -> {
				if (this.connectionState.ordinal() <= ConnectionState.CONNECT_GATT.ordinal() && !userDisconnect) {
					Log.i(EventType.NOR, id , this.id + " - interval auto connect");
					BluetoothGatt newBluetoothGatt = null;
					try {
						if(bluetoothGatt != null){
							bluetoothGatt.close();
						}
						newBluetoothGatt = bluetoothDevice.connectGatt(ApplicationContext.context, true, this,
								BluetoothDevice.TRANSPORT_LE);
						newBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
						bluetoothGatt = newBluetoothGatt;
					} catch (Exception ex) {
						Log.i(EventType.NOR, id , ex.getMessage());
						// A failed attempt leaves no gatt, and the next tick tries again.
						bluetoothGatt = null;
					}
				}
			});
		} else {
			// Counts direct attempts; a status 133 error resets it to 0 in
			// onConnectionStateChange.
			this.connectTimes++;
			bluetoothGatt = remoteDevice.connectGatt(ApplicationContext.context, false, this,
					BluetoothDevice.TRANSPORT_LE);
			// 启动超时机制，如果connect的时候bluetoothGateCallback 一直没有执行，则超时关闭gatt重连
			if (this.timeout != null && !this.timeout.isDisposed()) {
				this.timeout.dispose();
			}
			// With the default getDelay of 8000 ms, if no callback has moved the state off
			// CONNECTING after 8 s, reConnect closes this gatt and starts over.
			this.timeout = Observable.timer(this.getDelay(), TimeUnit.MILLISECONDS).subscribe((e) -> {
				if (this.connectionState ==  ConnectionState.CONNECTING) {
					this.reConnect();
				}
			});
		}
	}

	/**
	 * Sets userDisconnect so the disconnect callback's reConnect closes the gatt instead of
	 * reconnecting.
	 */
	public void disconnect() {
		userDisconnect = true;
		try {
			if (this.timeout != null && !this.timeout.isDisposed()) {
				this.timeout.dispose();
			}

			if(this.discoverServiceDisposable != null && !this.discoverServiceDisposable.isDisposed()){
				this.discoverServiceDisposable.dispose();
			}

			if(this.intervalConnectDisposable != null && !this.intervalConnectDisposable.isDisposed()){
				this.intervalConnectDisposable.dispose();
			}
			// Once past CONNECTING, only gatt.disconnect() is called. Clearing the layer and
			// setting DISCONNECTED then come from onConnectionStateChange. Before that, no
			// callback will arrive, so the gatt is closed and the flag cleared here.
			if (this.bluetoothGatt != null) {
				if (this.connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
					Log.i(EventType.NOR, id, "disconnect gatt");
					this.bluetoothGatt.disconnect();
					return;
				}
				this.bluetoothGatt.close();
				userDisconnect = false;
			}

			if (this.getlLayer() != null) {
				this.getlLayer().clear();
			}
			// Clears the shared HoldingMeasureData singleton, not just this device's entry.
			HoldingMeasureData.getHoldingMeasureData().clearAll();
		} catch (Exception e) {
			Log.e(EventType.NOR, id ,e.getMessage());
		}
		updateConnectStatus(ConnectionState.DISCONNECTED);
	}

	/**
	 * Only stored and exposed through getRecovery and setRecovery; nothing in this class reads it.
	 */
	private boolean recovery;

	protected boolean userDisconnect;

	public boolean getRecovery() {
		return recovery;
	}

	public void setRecovery(boolean recovery) {
		this.recovery = recovery;
	}

	/**
	 * Same teardown as disconnect() but leaves userDisconnect false, so the resulting disconnect
	 * callback reconnects. It also does not clear the layer or held data on the close path.
	 */
	public void tempDisconnect() {

		try {

			if (this.timeout != null && !this.timeout.isDisposed()) {
				this.timeout.dispose();
			}

			if(this.discoverServiceDisposable != null && !this.discoverServiceDisposable.isDisposed()){
				this.discoverServiceDisposable.dispose();
			}

			if(this.intervalConnectDisposable != null && !this.intervalConnectDisposable.isDisposed()){
				this.intervalConnectDisposable.dispose();
			}

			if (this.bluetoothGatt != null) {
				if (this.connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
					Log.i(EventType.NOR, id, "disconnect gatt");
					this.bluetoothGatt.disconnect();
					return;
				}
				this.bluetoothGatt.close();

			}


		} catch (Exception e) {
			Log.e(EventType.NOR,id, e.getMessage());
		}
		updateConnectStatus(ConnectionState.DISCONNECTED);
	}



	public void notifyMeasureData(AbstractMeasureData data) {

		if (this.consumer != null) {
			try {
				this.consumer.accept(data);
			} catch (Exception e) {

				// A null exception message is logged as "NPE".
				Log.e(EventType.NOR, id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
			}
		}
	}

	/**
	 * callback when connection state changes. 连接状态发生改变的回调
	 *
	 * @param gatt
	 *            GATT client.
	 * @param status
	 *            Status of the connect or disconnect operation. {@link BluetoothGatt#GATT_SUCCESS}
	 *            if the operation succeeds.
	 * @param newState
	 *            Returns the new connection state. Can be one of
	 *            {@link BluetoothProfile#STATE_DISCONNECTED} or
	 *            {@link BluetoothProfile#STATE_CONNECTED}
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Any callback means the pending attempt got an answer, so the connect timeout, the
		// polling loop and any queued retry are cancelled first.
		super.onConnectionStateChange(gatt, status, newState);
		if (this.timeout != null && !this.timeout.isDisposed()) {
			this.timeout.dispose();
		}

		if (this.intervalConnectDisposable != null && !this.intervalConnectDisposable.isDisposed()) {
			this.intervalConnectDisposable.dispose();
		}
		// A pending reconnect, e.g. after a failed service discovery, is replaced by this callback's own.
		if (reconnectDisposable != null && !reconnectDisposable.isDisposed()) {
			reconnectDisposable.dispose();
		}

		Log.i(EventType.NOR, id, "onConnectionStateChange: " + this.id + " status: " + status + " newState: " + newState);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// CONNECT_GATT is set before discovery so that connect() and the polling
					// loop's guard no longer treat the device as connecting.
					updateConnectStatus(ConnectionState.CONNECT_GATT);
					discoverService();
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					updateConnectStatus(ConnectionState.DISCONNECTING);
					this.lLayer.clear();
					HoldingMeasureData.getHoldingMeasureData().clearAll();
					Log.i(EventType.NOR, id ,"peripheral is disconnecting");
					break;
				case BluetoothProfile.STATE_CONNECTING:
					updateConnectStatus(ConnectionState.CONNECTING);
					Log.i(EventType.NOR, id ,"peripheral is connecting");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					updateConnectStatus(ConnectionState.DISCONNECTED);
					Log.i(EventType.NOR,  id ,"peripheral is STATE_DISCONNECTED");
					this.lLayer.clear();
					HoldingMeasureData.getHoldingMeasureData().clearAll();
					// reConnect either finishes a user disconnect by closing the gatt or starts a
					// new connection.
					reConnect();
					break;
				default:
					updateConnectStatus(ConnectionState.DISCONNECTED);
					reConnect();
					Log.e(EventType.NOR, id,"unknown state received");
					break;
			}
		} else {
			// 其他异常断开GATT连接，稍后重连
			Log.i(EventType.NOR, id ,"status error, start reconnect");
			updateConnectStatus(ConnectionState.DISCONNECTED);
			bluetoothGatt.disconnect();
			// Status 133 resets the attempt counter; every other error status keeps its count.
			if (status == 133) {
				connectTimes = 0;
			}

			// Waits 1000 ms before reconnecting. Any pending retry was disposed at the top of this
			// callback, so repeated errors schedule only one retry.
			reconnectDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe((e) -> {
				this.lLayer.clear();
				this.reConnect();
			});
		}
	}

	/**
	 * BOND_BONDED and BOND_NONE start discovery right away; BOND_BONDING only logs, and no other
	 * bond value does anything here.
	 */
	public void discoverService(){
		if (bluetoothGatt == null) {
			reConnect();
			return;
		}
		int bondState = bluetoothGatt.getDevice().getBondState();
		Log.i(EventType.NOR, this.id, "start discover service  " + bondState);
		switch (bondState) {
			case BluetoothDevice.BOND_BONDED:
			case BluetoothDevice.BOND_NONE:
				discoverService(bondState, true);
				break;
			case BluetoothDevice.BOND_BONDING:
				Log.i(EventType.NOR, this.id, "waiting for bonding to complete");
				break;
		}
	}

	/**
	 * Resets serviceDiscovered so callers see the device as undiscovered until the next successful
	 * discovery.
	 */
	public void reConnect() {
		serviceDiscovered = false;

		// Completes a user disconnect: the gatt is closed and dropped, and the flag is cleared so
		// later connects are allowed again.
		if(userDisconnect){
			if(this.bluetoothGatt != null){
				Log.i(EventType.NOR,id, "close gatt");
				bluetoothGatt.close();
				bluetoothGatt =null;
			}
			userDisconnect = false;
			return;
		}

		if (this.bluetoothGatt != null && BluetoothClient.getClient().isBluetoothEnabled() ) {
			Log.i(EventType.NOR, id, "close gatt");
			try {
				// In auto-connect mode the gatt is not closed here, because each polling tick
				// closes the previous gatt itself.
				if (!isAllowAutoConnect()) {
					this.bluetoothGatt.close();
				}
			} catch (Exception e) {
				Log.e(EventType.NOR, id, e.getMessage());
			}
		}
		// The id is removed and the receiver's connect is called. In non-auto mode the id is then
		// added back and connect is called again; auto mode calls this.connect() directly.
		BleBroadcastReceiver bleBroadcastReceiver = BleDeviceManager.getDefaultManager().getBleBroadcastReceiver();
		bleBroadcastReceiver.remove(this.getId());
		bleBroadcastReceiver.connect();
		if (isAllowAutoConnect()) {
			this.connect();
		} else {
			bleBroadcastReceiver.add(this.id);
			bleBroadcastReceiver.connect();
		}
	}

	/**
	 * Listeners are notified only on an actual change, but CONNECTED caches deviceInfo on every
	 * call, including repeats.
	 */
	public void updateConnectStatus(ConnectionState state) {
		if (this.connectionState != state) {
			this.connectionState = state;
			if (this.connectionStatusReceivers != null) {
				this.connectionStatusReceivers.updateConnectStatus(this.id, state);
			}
		}
		if (state == ConnectionState.CONNECTED) {
			Log.i(EventType.NOR,  id ,"Connected:" + this.id );
			PreferenceUtils.cacheDeviceInfo(this.id, deviceInfo);
		}
	}


	/**
	 * Runs once a successful descriptor write leaves enable() returning false; subclasses put
	 * their post-notification steps here.
	 */
	protected abstract void afterDescriptorWrite(BluetoothGattDescriptor descriptor);

	/**
	 * With now true, a pending discovery is cancelled and rescheduled; with now false, a pending
	 * one is kept and this call does nothing.
	 */
	public void discoverService(int bondState, boolean now) {
		if (this.discoverServiceDisposable != null && !this.discoverServiceDisposable.isDisposed()) {
			if(now){
				this.discoverServiceDisposable.dispose();
			} else {
				return;
			}
		}
		boolean bonded = bondState == BluetoothDevice.BOND_BONDED;
		long delay = getServiceDiscoveryDelay(bonded);
		this.discoverServiceDisposable = Observable.timer(delay, TimeUnit.MILLISECONDS).subscribe((e) -> {
			// Uses whatever bluetoothGatt holds when the timer fires, not the gatt at scheduling
			// time.
			this.bluetoothGatt.discoverServices();
		});
	}

	/**
	 * On API level N or lower, a bonded device waits 1000 ms, for example bonded on API 24 gives
	 * 1000 and unbonded gives 0; newer levels always give 0.
	 */
	private long getServiceDiscoveryDelay(boolean bonded) {
		long delay = 0;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			if (bonded) {
				delay = 1000;
			}
		} else {
			if (bonded) {
				delay = 0;
			} else {
				delay = 0;
			}
		}
		return delay;
	}

	/**
	 * Set true by a successful onServicesDiscovered and reset by reConnect.
	 */
	@Getter
	private boolean serviceDiscovered = false;

	public S getlLayer() {
		return lLayer;
	}

	/**
	 * Callback reporting the result of a service discovery. 服务发现
	 *
	 * @param gatt
	 *
	 * @param status
	 *            GATT_SUCCESS if the remote device has been explored successfully.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		// The discovery answered, so any still-pending delayed discoverServices call is dropped.
		if (null != this.discoverServiceDisposable && !this.discoverServiceDisposable.isDisposed()) {
			this.discoverServiceDisposable.dispose();
		}
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(EventType.NOR, this.id ,"on service discovered");
			serviceDiscovered = true;
			this.bluetoothGattAttributes = new BluetoothGattAttributes(gatt, getService());
			// The first connection reads device info, and readed is set only after a successful
			// descriptor write. Later discoveries skip the reads and go straight to enabling
			// notifications.
			if (!deviceInfo.isReaded()) {
				bluetoothGattAttributes.read();
			} else {
				bluetoothGattAttributes.enable();
			}

		} else {
			Log.e(EventType.NOR, id, "service discovery failed due to internal error " + status + ", disconnecting");
			gatt.disconnect();
			// Kept in reconnectDisposable, so the disconnect callback, which reconnects itself,
			// cancels this 5000 ms reconnect.
			reconnectDisposable = Observable.timer(5000, TimeUnit.MILLISECONDS).subscribe((e) -> {
				reConnect();
			});
		}

	}

	/**
	 * callback when a characteristic has changed. server 端返回数据
	 *
	 * @param gatt
	 *            GATT client.
	 * @param characteristic
	 *            Characteristic that produces notifications.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		// Passes this peripheral, the raw value and the characteristic UUID to the link layer,
		// which does all parsing.
		lLayer.acceptData(this,characteristic.getValue(), characteristic.getUuid());
	}

	/**
	 * callback when the state descriptor is written. 开启通知服务，特征一定要写入描述，才能接收数据
	 *
	 * @param gatt
	 *            GATT client.
	 * @param descriptor
	 *            Descriptor to be written to.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);

		// onDescriptorWrite触发后要继续开启通知其余特征
		if (status != BluetoothGatt.GATT_SUCCESS) {
			// On failure the characteristic is passed to notify(..., true) and dropped from the
			// wait list. When disable() returns false, the gatt is refreshed and enabling
			// restarts.
			bluetoothGattAttributes.notify(descriptor.getCharacteristic(), true);
			bluetoothGattAttributes.removeWaitEnables(descriptor.getCharacteristic());
			// 开启通知失败时，刷新后重新开启通知
			if (!bluetoothGattAttributes.disable()) {
				bluetoothGattAttributes.refresh(gatt);
				bluetoothGattAttributes.enable();
			}
			return;
		}

		try {

			// Marks device info as read, so the next service discovery enables notifications
			// without reading again.
			if(!deviceInfo.isReaded()){
				deviceInfo.setReaded(true);
			}
			UUID temp = descriptor.getCharacteristic().getUuid();
			bluetoothGattAttributes.removeWaitEnables(descriptor.getCharacteristic());
			Log.i(EventType.NOR, this.id,
					"notify================>characteristic: " + temp.toString() + " status :" + status);
		} catch (Exception e) {
			Log.i(EventType.NOR, this.id, "on descriptor write has exception >>" + e.getMessage());
		}

		// A true result from enable() returns to wait for the next descriptor write; only a false
		// result lets afterDescriptorWrite run.
		if (bluetoothGattAttributes.enable()) {
			return;
		}

		/**
		 * 连接认证、次数同步、时间同步、用户同步。等可以放在这个里面
		 */
		afterDescriptorWrite(descriptor);
	}

	/**
	 * Empty hook called after each read that passes the checks; deviceInfoUUID is null when the
	 * UUID is not a known device-info characteristic.
	 */
	public void afterCharacteristicRead(DeviceInfoUUID deviceInfoUUID, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		Log.i(EventType.BLE, this.id, "onCharacteristicWrite ==>" + characteristic.getUuid().toString()
				+ " payload: " + DataUtils.byte2hex(characteristic.getValue()));
		// Tells the link layer a frame write finished, whatever the status was.
		this.lLayer.onLLFrameWriteDone();
	}

	/**
	 * Callback indicating the MTU for a given device connection has changed. This callback will be
	 * invoked if the requestMtu(int) function was successfully completed to notify the new MTU
	 * value.
	 *
	 * @param gatt
	 *            GATT client invoked requestMtu
	 * @param mtu
	 *            The new MTU size
	 * @param status
	 *            {@link BluetoothGatt#GATT_SUCCESS} if the MTU has been changed successfully
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
		Log.i(EventType.NOR, this.id, "onMtuChanged: " + mtu + " status: " + status);
		// The link layer's MTU changes only on success; a failed request keeps its previous value.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			this.getlLayer().setMtu(mtu);
		}
	}

	/**
	 * Callback reporting the result of a characteristic read operation. 获取特征
	 *
	 * @param gatt
	 *            GATT client invoked {@link BluetoothGatt#readCharacteristic}
	 * @param characteristic
	 *            Characteristic that was read from the associated remote device.
	 * @param status
	 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed
	 *            successfully.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		Log.i(EventType.BLE, this.id, "onCharacteristicRead: " + characteristic.getUuid().toString() );
		// The read status is not checked; any known UUID has its value stored into deviceInfo.
		DeviceInfoUUID deviceInfoUUID = DeviceInfoUUID.fromUuid(characteristic.getUuid());
		if (deviceInfoUUID != null) {
			deviceInfoUUID.onRead(deviceInfo, characteristic.getValue());
		}

		// 当连接Gatt后开启服务后去获取特征值，读取对应的设备信息
		if(deviceInfoUUID == DeviceInfoUUID.MODEL_CHARACTERISTIC_UUID){
			/**
			 * 读取到型号后进行设备鉴权，鉴权失败则断开连接
			 */
			boolean authorized;
			// Authorization runs only when the model characteristic is read; an exception from the
			// validator counts as a failure.
			try{
				authorized = DeviceAuthorizationValidation.validate(deviceInfo) == AuthorizationResult.SUCCESS;
			}catch (Exception e){
				Log.e(EventType.NOR, id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
				authorized = false;
			}
			if (!authorized) {
				// 直接disconnect。
				this.disconnect();
				// Set after disconnect(): past CONNECTING, disconnect returns early, so this
				// failure state is what listeners see until the disconnect callback arrives.
				updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
				if(this.isBinding && this.bindReceiver != null){
					this.bindReceiver.onReceiveBindState(BindState.AUTHORIZATION_FAILED);
				}
				return ;
			}

		}

		boolean cteiPassed;
		try{
			// Runs after every read, not only the model read. It passes when no "ctei" parameter
			// is set and otherwise uses Ctei.getCtei's result; an exception counts as failure.
			cteiPassed = ApplicationContext.getParams("ctei") == null || Ctei.getCtei(deviceInfo);
		}catch (Exception e){
			Log.e(EventType.NOR, id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
			cteiPassed = false;
		}
		if(!cteiPassed){
			this.disconnect();
			updateConnectStatus(ConnectionState.CONNECTION_CTEI_FAILED);
			if(this.isBinding && this.bindReceiver != null){
				this.bindReceiver.onReceiveBindState(BindState.CTEI_FAILED);
			}
			return ;
		}
		afterCharacteristicRead(deviceInfoUUID, characteristic);
		// 继续读取其他的特征
		bluetoothGattAttributes.read();

	}

	/**
	 * Connect timeout in milliseconds for the non-auto path; subclasses may override it.
	 */
	public int getDelay() {
		return 8000;
	}

	@Override
	public abstract Service getService();

	/**
	 * Needs bluetoothGattAttributes, which exists only after a successful service discovery.
	 */
	public BluetoothGattCharacteristic getWriteCharacteristic(Service service){
		return getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteCharacteristic());
	}

	public BluetoothGattCharacteristic getWriteNoResponseCharacteristic(Service service) {
		return getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteNoResponseCharacteristic());
	}


	/**
	 * Subclasses return true to use the 3000 ms auto-connect polling loop instead of a single
	 * direct connect with a timeout.
	 */
	public boolean isAllowAutoConnect() {
		return false;
	}

	/**
	 * Takes the first type argument of the direct superclass and calls its public constructor that
	 * takes the runtime subclass. For example, Foo extends Peripheral<FooLayer> gives new
	 * FooLayer(foo). Any failure only prints the stack trace.
	 */
	private void initLLayer() {
		Type type = getClass().getGenericSuperclass();
		if (!(type instanceof ParameterizedType))
			return;
		Type[] types = ((ParameterizedType) type).getActualTypeArguments();
		if (types == null || types.length == 0)
			return;
		Class<?> clazz = (Class<?>) types[0];
		try {
			Constructor<?> constructor = clazz.getConstructor(getClass());
			lLayer = (S) constructor.newInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Abstract; the CountDownLatch is passed to the implementation together with the config.
	 */
	public abstract void updateConfig(AbstractConfig config, CountDownLatch countDownLatch);


}
