package com.dranefen.luxorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.servidor.ServidorTaxi;

/** Shared set-up of the app's tests: the stand-in server in-process, fresh state, helpers; real text measures lay out the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PruebaApp {
	static ServidorTaxi servidor;
	static int clientes;
	MainActivity app;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		servidor = ServidorTaxi.iniciar();
	}

	@Before
	public void limpiar() {
		servidor.servicios.clear();
		servidor.caido = false;
		GlobalVars.idServiciosRegistrados.clear();
		GlobalVars.idsServiciosCancelados.clear();
		GlobalVars.idsServiciosAceptados.clear();
		GlobalVars.idsServiciosIniciados.clear();
		GlobalVars.idsServiciosNoAsignados.clear();
		GlobalVars.conductorServicioAsignado.clear();
		GlobalVars.listaFavoritos.clear();
		GlobalVars.correoUsuario = GlobalVars.nombreUsuario = null;
		GlobalVars.estadoTrackingTaxi = GlobalVars.lateralRadioAsignado = GlobalVars.bonoPromocionalAsignado = "";
		GlobalVars.cancelandoTaxi = GlobalVars.trackingRespuestaPendiente = false;
		GlobalVars.alarmaNotificarLlegada = GlobalVars.alarmaServicioNoAsignado = false;
	}

	/** Registers a client on the server and returns its e-mail; the password is "clave". */
	static String nuevoCliente() throws Exception {
		String correo = "cliente" + (++clientes) + "@correo.com";
		servidor.responder("insertarCliente", new JSONObject().put("CORREO", correo)
				.put("PASS", "clave").put("NOMBRECOMPLETO", "Ana").put("NUMEROTELEFONO", "300"));
		return correo;
	}

	/** Saves the session of a new client with that many services already requested; returns their ids. */
	static List<String> sesion(int servicios) throws Exception {
		String id = servidor.responder("loginCliente", new JSONObject().put("CORREO", nuevoCliente())
				.put("PASS", "clave")).getJSONObject("RESULTADO").getString("ID");
		JSONArray ids = servidor.responder("registrarServiciosMultiplesAndroid", new JSONObject()
				.put("CLIENTEID", id).put("CANTIDADES", servicios).put("DIRECCION", "Calle 1"))
				.getJSONObject("RESULTADO").getJSONArray("IDS");
		List<String> guardados = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++) {
			guardados.add(ids.getString(i));
		}
		preferencias().edit().putString("idUsuario", id)
				.putString("idServiciosRegistrados", String.join(",", guardados)).commit();
		return guardados;
	}

	static SharedPreferences preferencias() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sesion", Context.MODE_PRIVATE);
	}

	MainActivity iniciar() {
		return app = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper, on a moving clock, until the condition holds. */
	static void esperar(BooleanSupplier condicion) throws InterruptedException {
		long limite = System.currentTimeMillis() + 15000;
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
	}

	void esperarToast(int texto) throws InterruptedException {
		esperar(() -> ShadowToast.showedToast(app.getString(texto)));
	}

	void escribir(int id, String texto) {
		((TextView) app.findViewById(id)).setText(texto);
	}

	void pulsar(int id) {
		app.findViewById(id).performClick();
	}

	boolean visible(int id) {
		return app.findViewById(id).isShown();
	}

	/** Asks for taxis from the main panel. */
	void pedirTaxis(String cantidad) {
		pulsar(R.id.btnIrPedirTaxi);
		escribir(R.id.etDireccion, "Calle 5 # 10");
		escribir(R.id.etReferencia, "Portón azul");
		escribir(R.id.etCantidad, cantidad);
		pulsar(R.id.imPedirTaxi);
	}

	/** Starts the app with a saved session, asks for taxis and waits for the waiting panel. */
	void esperarTaxis(int cantidad) throws Exception {
		sesion(0);
		iniciar();
		pedirTaxis(String.valueOf(cantidad));
		esperar(() -> visible(R.id.vistaEspera));
	}

	/** As esperarTaxis, then follows them until each has its row on the tracking panel. */
	ServiceController<TaxiTrackingService> seguirTaxis(int cantidad) throws Exception {
		esperarTaxis(cantidad);
		assertEquals(TaxiTrackingService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<TaxiTrackingService> servicio = Robolectric
				.buildService(TaxiTrackingService.class).create().startCommand(0, 1);
		LinearLayout filas = app.findViewById(R.id.listaConductores);
		esperar(() -> filas.getChildCount() == cantidad && visible(R.id.vistaTrackingTaxi));
		// After a layout pass each row's data is readable, and the message field and button are whole on screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < cantidad; i++) {
			TextView datos = filas.getChildAt(i).findViewById(R.id.tvDatosConductor);
			assertTrue(datos.getWidth() > 0 && datos.getLineCount() == datos.getText().toString().split("\n").length);
		}
		Rect area = new Rect();
		for (int id : new int[] { R.id.etMensaje, R.id.btnTaxiAdicional }) {
			View vista = app.findViewById(id);
			assertTrue(vista.getGlobalVisibleRect(area) && area.height() == vista.getHeight());
		}
		return servicio;
	}

	static NotificationManager avisos() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Whether a notification shown now has a text holding that part. */
	static boolean avisado(String parte) {
		for (Notification aviso : shadowOf(avisos()).getAllNotifications()) {
			if (aviso.extras.getString(Notification.EXTRA_TEXT).contains(parte)) {
				return true;
			}
		}
		return false;
	}
}
