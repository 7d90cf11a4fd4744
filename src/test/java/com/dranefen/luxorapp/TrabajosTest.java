/*
 * Drives the client app end to end: each test starts MainActivity through the base class helpers,
 * types into and taps its views, waits for the asynchronous round trip, and then checks up to
 * three places. Those places are the screen and its toasts, the static GlobalVars and saved
 * preferences, and the records the servidor object keeps. Ids are read back from GlobalVars or the
 * servidor lists instead of being written into the tests, since earlier runs may already have
 * created clients and services.
 */
package com.dranefen.luxorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dranefen.objetos.ConductorAsignado;
import com.dranefen.objetos.GlobalVars;

/** One test a job of the app, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrabajosTest extends PruebaApp {

	@Test
	public void registraUnaCuentaYEntra() throws Exception {
		iniciar();
		pulsar(R.id.btnIrRegistro);
		escribir(R.id.etNombreRegistro, "Luis Peña");
		escribir(R.id.etCorreoRegistro, nuevoCliente());
		escribir(R.id.etPassRegistro, "secreta");
		escribir(R.id.etTelefonoRegistro, "3100000000");
		pulsar(R.id.imRegistrarUsuario);
		// The address from nuevoCliente is already registered, so the server refuses it, and the
		// button has to be usable again for a retry.
		esperarToast(R.string.correoRegistradoPreviamente);
		assertTrue(app.findViewById(R.id.imRegistrarUsuario).isEnabled());

		// System.nanoTime makes the address unique on every run, so this second attempt registers
		// a new client.
		escribir(R.id.etCorreoRegistro, "luis" + System.nanoTime() + "@correo.com");
		pulsar(R.id.imRegistrarUsuario);
		esperar(() -> visible(R.id.vistaPrincipal));
		// The server keys clients by their id, so this lookup only succeeds if the app stored that
		// same id in idUsuario.
		JSONObject cliente = servidor.clientes.get(GlobalVars.idUsuario);
		assertEquals("Luis Peña", cliente.getString("NOMBRECOMPLETO"));
		assertEquals(cliente.getString("PROMOCIONAL_CODE"), GlobalVars.bonoPromocionalAsignado);
		// bienvenidaUtaxi2 is the first-login welcome; the server answers LoginCorrecto2 only
		// while the client's login count is still zero.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.bienvenidaUtaxi2)));
	}

	@Test
	public void entraYRegistraElCodigoDelDispositivo() throws Exception {
		String correo = nuevoCliente();
		// The size is taken before logging in so the wait below detects the new device-code entry,
		// whatever the list already held, and index codigos then points at that entry.
		int codigos = servidor.codigosApp.size();
		iniciar();
		escribir(R.id.etCorreoLogin, correo);
		escribir(R.id.etPassLogin, "mala");
		pulsar(R.id.imLoginUsuario);
		// A wrong password must give errorLogin and leave the button enabled, like the failed
		// registration above.
		esperarToast(R.string.errorLogin);
		assertTrue(app.findViewById(R.id.imLoginUsuario).isEnabled());

		escribir(R.id.etPassLogin, "clave");
		pulsar(R.id.imLoginUsuario);
		esperar(() -> servidor.codigosApp.size() > codigos);
		assertTrue(app.isLogin && visible(R.id.vistaPrincipal));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.bienvenidaUtaxi2)));
		// The session survives restarts because the id is saved in preferences under idUsuario.
		assertEquals(GlobalVars.idUsuario, preferencias().getString("idUsuario", null));
		assertEquals("USUARIO", servidor.codigosApp.get(codigos).getString("APLICACION"));

		// Later logins welcome without the first-time message
		ShadowToast.reset();
		// A second login to the same account raises the server's count past zero, so the server
		// answers LoginCorrecto1 and only bienvenidaUtaxi1 should appear.
		app.servicioLogin(correo, "clave", String.valueOf(R.id.vistaLoginUsuario));
		esperarToast(R.string.bienvenidaUtaxi1);
		assertFalse(ShadowToast.showedToast(app.getString(R.string.bienvenidaUtaxi2)));
	}

	@Test
	public void recuperaLaContrasena() throws Exception {
		iniciar();
		pulsar(R.id.btnRecuperarContrasena);
		escribir(R.id.etCorreoRecuperar, "nadie@correo.com");
		pulsar(R.id.btnEnviarPopRecuperarContrasena);
		esperarToast(R.string.correoNoRegistrado);
		// An unknown address keeps the recovery popup open for another try.
		assertTrue(visible(R.id.vistaPopEnvioRecuperarContrasena));

		escribir(R.id.etCorreoRecuperar, nuevoCliente());
		pulsar(R.id.btnEnviarPopRecuperarContrasena);
		esperarToast(R.string.recuperarContrasenaMensaje);
		assertTrue(visible(R.id.vistaLoginUsuario));
		assertEquals("3", app.whereIs);
	}

	@Test
	public void cargaSusDatosAlIniciarYLosActualiza() throws Exception {
		sesion(0);
		iniciar();
		// The startup load is asynchronous, so the test waits for nombreUsuario instead of
		// checking it straight after iniciar.
		esperar(() -> "Ana".equals(GlobalVars.nombreUsuario));
		assertTrue(visible(R.id.vistaPrincipal));

		pulsar(R.id.btnIrPanelUsuario);
		pulsar(R.id.btnIrActualizar);
		escribir(R.id.etNombreActualizar, "Ana María");
		escribir(R.id.etTelefonoActualizar, "3205550000");
		pulsar(R.id.imAceptarActInformacionUsuario);
		esperarToast(R.string.actualizadaCorrectamente);
		// The panel shows name, email and phone on three lines, and it must reflect the new values
		// once the update succeeds.
		assertEquals("Ana María\n" + GlobalVars.correoUsuario + "\n3205550000",
				((TextView) app.findViewById(R.id.tvDatosUsuario)).getText().toString());
		assertEquals("Ana María", servidor.clientes.get(GlobalVars.idUsuario).getString("NOMBRECOMPLETO"));
	}

	@Test
	public void pideDosTaxis() throws Exception {
		esperarTaxis(2);
		assertEquals(2, GlobalVars.idServiciosRegistrados.size());
		// Ids are saved joined by commas, e.g. services 4 and 5 are stored as "4,5".
		assertEquals(String.join(",", GlobalVars.idServiciosRegistrados),
				preferencias().getString("idServiciosRegistrados", null));
		assertEquals("Calle 5 # 10", servidor.servicios.get(GlobalVars.idServiciosRegistrados.get(1)).direccion);
		// Requesting taxis has to start TaxiTrackingService; this is the first started service
		// Robolectric recorded.
		assertEquals(TaxiTrackingService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pideUnTaxiMas() throws Exception {
		seguirTaxis(1);
		pulsar(R.id.btnTaxiAdicional);
		// Going from one id to two adds the first comma ("4" becomes "4,5"), which marks the
		// moment the extra request was saved.
		esperar(() -> preferencias().getString("idServiciosRegistrados", "").contains(","));
		assertEquals(2, GlobalVars.idServiciosRegistrados.size());
		assertEquals("Calle 5 # 10", servidor.servicios.get(GlobalVars.idServiciosRegistrados.get(1)).direccion);
	}

	@Test
	public void cancelaLaSolicitud() throws Exception {
		esperarTaxis(2);
		// The ids are copied first because cancelling empties the global list, and each one is
		// checked on the server afterwards.
		List<String> ids = new ArrayList<>(GlobalVars.idServiciosRegistrados);
		pulsar(R.id.btnCancelarTaxi);
		esperarToast(R.string.taxiCancelado);
		assertTrue(visible(R.id.vistaPedirTaxi));
		assertTrue(GlobalVars.idServiciosRegistrados.isEmpty());
		assertFalse(GlobalVars.cancelandoTaxi);
		for (String id : ids) {
			assertEquals("CANCELADO", servidor.servicios.get(id).estado);
		}
		// Cancelling everything must also stop the tracking service.
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void cancelaCadaServicioDesdeSuFila() throws Exception {
		seguirTaxis(2);
		LinearLayout filas = app.findViewById(R.id.listaConductores);
		// The id is captured before the click because removing the row shifts the next one to
		// position 0.
		String primero = GlobalVars.conductorServicioAsignado.get(0).getIdServicioAsignado();
		filas.getChildAt(0).findViewById(R.id.btnCancelarServicio).performClick();
		esperar(() -> filas.getChildCount() == 1);
		assertEquals("CANCELADO", servidor.servicios.get(primero).estado);
		assertFalse(GlobalVars.idServiciosRegistrados.contains(primero));

		// The last one ends the tracking
		filas.getChildAt(0).findViewById(R.id.btnCancelarServicio).performClick();
		esperar(() -> visible(R.id.vistaPrincipal));
		assertTrue(GlobalVars.idServiciosRegistrados.isEmpty());
		// With no service left, the key is removed from preferences rather than saved as an empty
		// list.
		assertNull(preferencias().getString("idServiciosRegistrados", null));
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void sigueAlTaxiYRecibeLosMensajesDelConductor() throws Exception {
		seguirTaxis(1);
		// The server turns a PENDIENTE service into ACEPTADO on the first tracking poll that finds
		// a free driver.
		assertTrue(avisado(app.getString(R.string.taxiAceptado)));
		ConductorAsignado conductor = GlobalVars.conductorServicioAsignado.get(0);
		assertEquals("ACEPTADO", servidor.servicios.get(conductor.getIdServicioAsignado()).estado);

		// Calling responder directly stands for the driver's side posting a message to this
		// client; the next tracking poll hands it over once as MENSAJETAXISTA.
		servidor.responder("insertarMensajes", new JSONObject().put("MENSAJE", "Llego en 5 minutos")
				.put("IDCONDUCTOR", conductor.getConductorTaxiId()).put("IDCLIENTE", GlobalVars.idUsuario)
				.put("DESTINATARIO", "CLIENTE"));
		esperar(() -> avisado("Llego en 5 minutos"));
	}

	@Test
	public void retomaElServicioGuardadoAlIniciar() throws Exception {
		sesion(1);
		iniciar();
		// A service id saved in the session makes startup go straight to tracking instead of the
		// main view.
		esperar(() -> visible(R.id.vistaTrackingTaxi));
		assertEquals(1, ((LinearLayout) app.findViewById(R.id.listaConductores)).getChildCount());
		// While a service is being tracked, the request button stays disabled.
		assertFalse(app.findViewById(R.id.btnIrPedirTaxi).isEnabled());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void servicioGuardadoSinAsignarSeAsignaPorRadio() throws Exception {
		String id = sesion(1).get(0);
		// Marking the saved service NOASIGNADO with lateral L7 makes the tracking reply report it
		// as assigned by radio, so the app announces L7, clears the saved ids and returns to the
		// main view.
		servidor.servicios.get(id).estado = "NOASIGNADO";
		servidor.servicios.get(id).lateralRadio = "L7";
		iniciar();
		esperar(() -> ShadowToast.showedToast("Servicio asignado por radio lateral: L7"));
		assertTrue(visible(R.id.vistaPrincipal));
		assertNull(preferencias().getString("idServiciosRegistrados", null));
	}

	@Test
	public void envíaUnMensajeAlConductor() throws Exception {
		seguirTaxis(2);
		escribir(R.id.etMensaje, "Estoy en la puerta");
		((LinearLayout) app.findViewById(R.id.listaConductores)).getChildAt(1)
				.findViewById(R.id.btnMensajeConductor).performClick();
		esperarToast(R.string.mensajeEnviado);
		JSONObject mensaje = servidor.mensajes.get(servidor.mensajes.size() - 1);
		assertEquals("Estoy en la puerta", mensaje.getString("MENSAJE"));
		assertEquals("TAXISTA", mensaje.getString("DESTINATARIO"));
		assertEquals(GlobalVars.conductorServicioAsignado.get(1).getConductorTaxiId(), mensaje.getString("IDCONDUCTOR"));
	}

	@Test
	public void muestraSusFavoritosUnaVezCadaUno() throws Exception {
		esperarTaxis(1);
		TableLayout tabla = app.findViewById(R.id.tablaFavoritos);
		// Opening favourites twice checks that the table is rebuilt rather than appended to: one
		// requested address must stay one row.
		for (int vez = 0; vez < 2; vez++) {
			app.onBackPressed();
			pulsar(R.id.btnIrFavoritos);
			esperar(() -> visible(R.id.vistaFavoritos));
		}
		assertEquals(1, tabla.getChildCount());
		// Each row shows the address and its reference on two lines.
		assertEquals("Calle 5 # 10\nPortón azul",
				((TextView) ((TableRow) tabla.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void muestraLaFotoDelConductor() throws Exception {
		seguirTaxis(1);
		// The photo is downloaded in the background, so the test waits until the ImageView has a
		// drawable.
		esperar(() -> ((ImageView) app.findViewById(R.id.ivFotoConductor)).getDrawable() != null);
		assertNotNull(GlobalVars.conductorServicioAsignado.get(0).getFotoConductor());
	}

	@Test
	public void sinRedLoAvisaYHabilitaElBoton() {
		iniciar();
		// Removing the active network makes the app see no connection, and the toast is expected
		// at once, with no wait, before any request is sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		pulsar(R.id.imLoginUsuario);
		assertEquals(app.getString(R.string.Sin_Internet), ShadowToast.getTextOfLatestToast());
		assertTrue(app.findViewById(R.id.imLoginUsuario).isEnabled());
	}
}
