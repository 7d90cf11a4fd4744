/*
 * Polls the server for the state of requested taxis while started, and turns the results into
 * notifications and an in-app broadcast. consulta runs on the main looper every INTERVALO_CONSULTA
 * milliseconds; it skips sending while GlobalVars.trackingRespuestaPendiente is set but always
 * reschedules itself. The notify methods are public so ConexionServidor objects built on this
 * service can call them; nuevoEstadoTrackingMensaje also broadcasts ACCION_TRACKING, which
 * MainActivity's receiver handles.
 */
package com.dranefen.luxorapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.ws.ConexionServidor;

/**
 * Sigue los servicios solicitados: mientras está iniciado consulta al servidor cada pocos
 * segundos y avisa al usuario con notificaciones. Cada clase de aviso usa un solo id, así que
 * uno nuevo reemplaza al anterior.
 */
public class TaxiTrackingService extends Service {
	public static final String ACCION_TRACKING = "com.dranefen.luxorapp.TRACKING";
	/**
	 * 5000 ms, so at most one tracking request about every five seconds.
	 */
	private static final int INTERVALO_CONSULTA = 5000;
	private static final int AVISO_MENSAJE = 1, AVISO_ACEPTADO = 2, AVISO_LLEGADA = 3,
			AVISO_NO_ASIGNADO = 4, AVISO_BUSCANDO = 5;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable consulta = new Runnable() {
		@Override
		public void run() {
			// Skipping while a reply is pending keeps requests from piling up when the server
			// answers slower than the interval.
			if (!GlobalVars.trackingRespuestaPendiente) {
				new ConexionServidor(TaxiTrackingService.this).trackingTaxi();
			}
			handler.postDelayed(this, INTERVALO_CONSULTA);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first keeps a single chain of polls when the service is started again.
		handler.removeCallbacks(consulta);
		handler.post(consulta);
		// If the system kills the process it restarts the service, and polling resumes from
		// onStartCommand.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(consulta);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void mensajeTaxista(String lateral, String mensaje) {
		notificar(AVISO_MENSAJE, getString(R.string.mensajeDe, lateral), mensaje);
	}

	public void nuevoEstadoTrackingMensaje() {
		// Arrival wins over no-assignment, which wins over acceptance; each alarm flag is reset
		// once used, so one arrival is notified one time.
		if (GlobalVars.alarmaNotificarLlegada) {
			GlobalVars.alarmaNotificarLlegada = false;
			notificar(AVISO_LLEGADA, getString(R.string.app_name), getString(R.string.taxiLlego));
		} else if (GlobalVars.alarmaServicioNoAsignado) {
			GlobalVars.alarmaServicioNoAsignado = false;
			notificar(AVISO_NO_ASIGNADO, getString(R.string.app_name), getString(R.string.servicioNoAsignado));
		} else {
			notificar(AVISO_ACEPTADO, getString(R.string.app_name), getString(R.string.taxiAceptado));
		}
		// setPackage limits the broadcast to this app's own receiver.
		sendBroadcast(new Intent(ACCION_TRACKING).setPackage(getPackageName()));
	}

	public void mensajeTrackingTaxi() {
		notificar(AVISO_BUSCANDO, getString(R.string.app_name), getString(R.string.buscandoTaxi));
	}

	private void notificar(int id, String titulo, String texto) {
		// setOnlyAlertOnce makes a repeat on an id still shown update silently instead of alerting
		// again.
		Notification notificacion = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(titulo).setContentText(texto)
				.setOnlyAlertOnce(true).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notificacion);
	}
}
