/*
 * Runs the app and TaxiTrackingService under Robolectric against the in-process taxi server of
 * PruebaApp, and checks the rules through outcomes: toasts, visible panels, GlobalVars lists,
 * server-side service states and notifications. Tracking is driven by hand through consultar,
 * which clears notifications first so each check sees only what one poll produced. Server state is
 * changed between polls by editing servidor.servicios directly.
 */
package com.dranefen.luxorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.servidor.ServidorTaxi.Servicio;
import com.dranefen.ws.ConexionServidor;

/** The rules that the jobs rest on: requests, cancels and the tracking states. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest extends PruebaApp {
	/**
	 * Created fresh before each test but never started, so no polling loop runs; polls happen only
	 * when consultar asks.
	 */
	TaxiTrackingService servicio;

	@Before
	public void crearServicio() {
		servicio = Robolectric.buildService(TaxiTrackingService.class).create().get();
	}

	/** One tracking poll of the registered services, with the notifications cleared first. */
	void consultar() throws Exception {
		avisos().cancelAll();
		new ConexionServidor(servicio).trackingTaxi();
		// Waits on the pending flag so the poll's reply is handled before any assertion.
		esperar(() -> !GlobalVars.trackingRespuestaPendiente);
	}

	@Test
	public void unaRespuestaQueLlegaFueraDelPanelCancelaElServicio() throws Exception {
		sesion(0);
		iniciar();
		pedirTaxis("1");
		// Back while the request is still out moves to the map; the late reply is expected to
		// cancel the service on the server.
		app.onBackPressed();
		esperar(() -> ShadowToast.showedToast(app.getString(R.string.taxiCancelado)));
		assertEquals("CANCELADO", servidor.servicios.values().iterator().next().estado);
		assertTrue(visible(R.id.vistaPrincipal));
	}

	@Test
	public void sinTaxisLibresOClienteDesconocidoNoSeRegistraNada() throws Exception {
		sesion(0);
		iniciar();
		// Registers three services for this client directly on the server before the app asks,
		// after which the app's request expects the no-taxis toast.
		servidor.responder("registrarServiciosMultiplesAndroid", new JSONObject()
				.put("CLIENTEID", GlobalVars.idUsuario).put("CANTIDADES", 3));
		pedirTaxis("1");
		esperarToast(R.string.sinTaxis);

		// Id "0" is expected to be unknown to the server; the same button is pressed again on the
		// request panel, which stays visible.
		GlobalVars.idUsuario = "0";
		pulsar(R.id.imPedirTaxi);
		esperar(() -> ShadowToast.showedToast("El cliente no esta registrado."));
		assertTrue(GlobalVars.idServiciosRegistrados.isEmpty());
		assertTrue(visible(R.id.vistaPedirTaxi));
	}

	@Test
	public void unaCancelacionFallidaDejaLaVistaEnEspera() throws Exception {
		esperarTaxis(1);
		// An extra id is placed first; the checks below expect one cancel recorded while the app
		// stays waiting without the cancelled toast.
		GlobalVars.idServiciosRegistrados.add(0, "999");
		pulsar(R.id.btnCancelarTaxi);
		esperar(() -> GlobalVars.idsServiciosCancelados.size() == 1);
		// The pause and idle let any late reply finish before checking that nothing moved the
		// panel.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GlobalVars.cancelandoTaxi);
		assertTrue(visible(R.id.vistaEspera));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.taxiCancelado)));
	}

	@Test
	public void unServicioAceptadoSeAgregaUnaVezYAvisaSuLlegadaUnaVez() throws Exception {
		GlobalVars.idServiciosRegistrados.addAll(sesion(1));
		Servicio aceptado = servidor.servicios.get(GlobalVars.idServiciosRegistrados.get(0));
		// While a cancel is in progress, a poll records the state but must not notify acceptance.
		GlobalVars.cancelandoTaxi = true;
		consultar();
		assertEquals("ACEPTADO", GlobalVars.estadoTrackingTaxi);
		assertFalse(avisado(servicio.getString(R.string.taxiAceptado)));

		GlobalVars.cancelandoTaxi = false;
		consultar();
		assertEquals(1, GlobalVars.conductorServicioAsignado.size());
		assertTrue(avisado(servicio.getString(R.string.taxiAceptado)));
		assertFalse(avisado("VACIO"));

		// Changing the state on the server stands for the trip starting; the arrival notice must
		// appear on the first poll only.
		aceptado.estado = "INICIADO";
		consultar();
		assertTrue(avisado(servicio.getString(R.string.taxiLlego)));
		consultar();
		assertFalse(avisado(servicio.getString(R.string.taxiLlego)));
	}

	@Test
	public void losServiciosSinTaxiAvisanUnaVez() throws Exception {
		GlobalVars.idServiciosRegistrados.addAll(sesion(3));
		String[] estados = { "NOASIGNADO", "CANCELADO", "FINALIZADO" };
		for (String estado : estados) {
			// Flag and list are reset for each state so each one is checked as a first occurrence.
			GlobalVars.alarmaServicioNoAsignado = false;
			GlobalVars.idsServiciosNoAsignados.clear();
			servidor.servicios.get(GlobalVars.idServiciosRegistrados.get(0)).estado = estado;
			consultar();
			assertTrue(estado, avisado(servicio.getString(R.string.servicioNoAsignado)));
			assertTrue(avisado(servicio.getString(R.string.buscandoTaxi)));
			consultar();
			assertFalse(estado, avisado(servicio.getString(R.string.servicioNoAsignado)));
		}

		Servicio radio = servidor.servicios.get(GlobalVars.idServiciosRegistrados.get(1));
		// A radio assignment with lateralRadio set is expected to produce its own notice text.
		radio.estado = "RADIO";
		radio.lateralRadio = "L7";
		consultar();
		assertTrue(avisado("se asigno un vehculo mediante radio"));
	}

	@Test
	public void unaActualizacionQueNoLlegaAlServidorNoSeDaPorHecha() throws Exception {
		sesion(0);
		iniciar();
		ConexionServidor conexion = new ConexionServidor(app);
		conexion.actualizarCliente("Ana María", "301");
		esperarToast(R.string.actualizadaCorrectamente);
		// With the server down the update must fail and the name saved earlier must remain.
		servidor.caido = true;
		conexion.actualizarCliente("Ana Lucía", "302");
		esperarToast(R.string.errorActualizando);
		assertEquals("Ana María", GlobalVars.nombreUsuario);
	}

	@Test
	public void sinRedElSeguimientoLoAvisa() throws Exception {
		// With no active network the poll is expected to toast at once, before any reply.
		shadowOf((ConnectivityManager) servicio.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		new ConexionServidor(servicio).trackingTaxi();
		assertEquals(servicio.getString(R.string.Sin_Internet), ShadowToast.getTextOfLatestToast());
	}
}
