/*
 * Runs the whole client app in one activity that swaps panels: each action shows one panel, hides
 * the rest through mostrarPanel, and records the panel's code in whereIs. Clicks start requests
 * through ConexionServidor objects built on this activity, and its public methods for login,
 * panels, favourites, services and tracking are the points those requests can call back into. The
 * session and the ids of requested services persist in the "sesion" preferences, while the live
 * lists of services and drivers sit in GlobalVars, which TaxiTrackingService also reads. A
 * broadcast from the tracking service brings up the tracking panel when at least one driver is
 * assigned.
 */
package com.dranefen.luxorapp;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranefen.objetos.ConductorAsignado;
import com.dranefen.objetos.Favorito;
import com.dranefen.objetos.GlobalVars;
import com.dranefen.ws.ConexionServidor;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Pantalla única de la aplicación. Sus paneles (vista...) se muestran de a uno; whereIs guarda
 * el código del panel actual: "1" principal, "2" registro, "3" login, "4" recuperar contraseña,
 * "5" panel de usuario, "6" solicitud enviada, "7" seguimiento, "8" actualizar datos,
 * "9" pedir taxi o espera, "10" favoritos.
 */
public class MainActivity extends Activity implements OnClickListener {
	/**
	 * Every panel that mostrarPanel toggles; a view left out of this array would stay visible
	 * alongside whichever panel is chosen.
	 */
	private static final int[] PANELES = { R.id.vistaLoginUsuario,
			R.id.vistaPopEnvioRecuperarContrasena, R.id.vistaRegistroUsuario,
			R.id.vistaPrincipal, R.id.vistaPedirTaxi, R.id.vistaEspera,
			R.id.vistaTrackingTaxi, R.id.vistaPanelUsuario,
			R.id.vistaActualizarInformacionUsuario, R.id.vistaFavoritos };
	/**
	 * Map buttons that habilitarBotonesMapa and desactivarBotonesMapa enable and disable together.
	 */
	private static final int[] BOTONES_MAPA = { R.id.btnIrPedirTaxi,
			R.id.btnIrFavoritos, R.id.btnIrPanelUsuario };
	/**
	 * Buttons wired to onClick at start; the per-driver message and cancel buttons are wired row
	 * by row in llenarConductores instead.
	 */
	private static final int[] BOTONES = { R.id.imLoginUsuario,
			R.id.btnIrRegistro, R.id.btnRecuperarContrasena,
			R.id.btnEnviarPopRecuperarContrasena, R.id.imRegistrarUsuario,
			R.id.btnIrPedirTaxi, R.id.btnIrFavoritos, R.id.btnIrPanelUsuario,
			R.id.imPedirTaxi, R.id.btnCancelarTaxi, R.id.btnTaxiAdicional,
			R.id.btnIrActualizar, R.id.imAceptarActInformacionUsuario };

	/**
	 * Starts as "3" (login) to match the panel shown when no session is saved; onBackPressed and
	 * cancelarTaxi read it.
	 */
	public String whereIs = "3";
	/**
	 * Set in onCreate when a saved session exists; it decides whether back returns to the map or
	 * leaves the activity.
	 */
	public boolean isLogin = false;
	SharedPreferences preferencias;

	// Avisos de TaxiTrackingService: con un conductor asignado se muestra el seguimiento
	private final BroadcastReceiver receptorTracking = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries no data; the driver list in GlobalVars decides, so an empty
			// list leaves the current panel as it is.
			if (!GlobalVars.conductorServicioAsignado.isEmpty()) {
				trackingTaxiMensaje();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		for (int boton : BOTONES) {
			findViewById(boton).setOnClickListener(this);
		}
		// Registered here and unregistered in onDestroy, so tracking broadcasts reach the activity
		// only while it exists.
		registerReceiver(receptorTracking, new IntentFilter(
				TaxiTrackingService.ACCION_TRACKING));
		preferencias = getSharedPreferences("sesion", MODE_PRIVATE);
		String idUsuario = preferencias.getString("idUsuario", null);
		// No saved id means no session: the login panel is shown and nothing is fetched.
		if (idUsuario == null) {
			mostrarPanel(R.id.vistaLoginUsuario, "3");
			return;
		}
		// Sesión guardada: panel principal, datos del cliente y servicios pendientes
		isLogin = true;
		GlobalVars.idUsuario = idUsuario;
		mostrarPanel(R.id.vistaPrincipal, "1");
		// Client details are fetched on every start; the user panel and the update form read name
		// and phone from GlobalVars.
		new ConexionServidor(this).datosCliente(idUsuario);
		// Pending ids are stored comma-joined, e.g. "12,15" becomes the list [12, 15]; the list is
		// cleared first so a restart in the same process does not duplicate ids.
		String ids = preferencias.getString("idServiciosRegistrados", "");
		if (!ids.equals("")) {
			GlobalVars.idServiciosRegistrados.clear();
			GlobalVars.idServiciosRegistrados.addAll(Arrays.asList(ids.split(",")));
			// The tracking state is checked with the server only when services are pending.
			new ConexionServidor(this).verificarServicioTrackingTaxi();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receptorTracking);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With a session, back from any panel other than the map returns to the map; on the map,
		// or without a session, the system default runs.
		if (isLogin && !whereIs.equals("1")) {
			volverAlMapa(R.id.vistaPrincipal);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imLoginUsuario:
			// Disabled before the request goes out so a second tap cannot send it twice; this
			// method does not re-enable it.
			cambiarEstadoBoton(R.id.imLoginUsuario, false);
			servicioLogin(texto(R.id.etCorreoLogin), texto(R.id.etPassLogin),
					String.valueOf(R.id.vistaLoginUsuario));
			break;
		case R.id.btnIrRegistro:
			mostrarPanel(R.id.vistaRegistroUsuario, "2");
			break;
		case R.id.btnRecuperarContrasena:
			mostrarPanel(R.id.vistaPopEnvioRecuperarContrasena, "4");
			break;
		case R.id.btnEnviarPopRecuperarContrasena:
			cambiarEstadoBoton(R.id.btnEnviarPopRecuperarContrasena, false);
			new ConexionServidor(this).recuperarContrasena(texto(R.id.etCorreoRecuperar));
			break;
		case R.id.imRegistrarUsuario:
			cambiarEstadoBoton(R.id.imRegistrarUsuario, false);
			new ConexionServidor(this).registrarCliente(texto(R.id.etNombreRegistro),
					texto(R.id.etCorreoRegistro), texto(R.id.etPassRegistro),
					texto(R.id.etTelefonoRegistro));
			break;
		case R.id.btnIrPedirTaxi:
			volverAlPanelPedirTaxi();
			break;
		case R.id.btnIrFavoritos:
			// No panel changes here; only the current user's favourites are requested from the
			// server.
			new ConexionServidor(this).listarFavoritos(GlobalVars.idUsuario);
			break;
		case R.id.btnIrPanelUsuario:
			volverAlPanelUsuario(R.id.vistaPrincipal);
			break;
		case R.id.imPedirTaxi:
			pedirTaxi();
			break;
		case R.id.btnCancelarTaxi:
			cancelarTaxi("Cancelado por el Cliente.");
			break;
		case R.id.btnTaxiAdicional:
			// An extra taxi reuses the address and reference of the last registered request.
			new ConexionServidor(this).solicitarTaxiAdicional(
					GlobalVars.ultimaDireccionRegistrada,
					GlobalVars.ultimaReferenciaRegistrada);
			break;
		case R.id.btnIrActualizar:
			((TextView) findViewById(R.id.etNombreActualizar)).setText(GlobalVars.nombreUsuario);
			((TextView) findViewById(R.id.etTelefonoActualizar)).setText(GlobalVars.numeroTelefono);
			// Re-enabled because the accept tap disables it, so each visit to the update panel
			// starts with the button usable.
			cambiarEstadoBoton(R.id.imAceptarActInformacionUsuario, true);
			mostrarPanel(R.id.vistaActualizarInformacionUsuario, "8");
			break;
		case R.id.imAceptarActInformacionUsuario:
			cambiarEstadoBoton(R.id.imAceptarActInformacionUsuario, false);
			new ConexionServidor(this).actualizarCliente(texto(R.id.etNombreActualizar),
					texto(R.id.etTelefonoActualizar));
			break;
		// Row buttons carry their ConductorAsignado as tag, set in llenarConductores; the message
		// goes to that driver's id.
		case R.id.btnMensajeConductor:
			new ConexionServidor(this).enviarMensajeUsuario(texto(R.id.etMensaje),
					((ConductorAsignado) v.getTag()).getConductorTaxiId(),
					GlobalVars.idUsuario);
			break;
		case R.id.btnCancelarServicio:
			// The chosen service id travels through GlobalVars because cancelarServicio takes no
			// argument.
			GlobalVars.idServicioACancelar = ((ConductorAsignado) v.getTag())
					.getIdServicioAsignado();
			new ConexionServidor(this).cancelarServicio();
			break;
		}
	}

	private String texto(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}

	/**
	 * Shows the one panel whose id equals vista and hides every other in PANELES; if vista is not
	 * in PANELES all are hidden, and the code is stored anyway.
	 */
	private void mostrarPanel(int vista, String codigo) {
		for (int panel : PANELES) {
			findViewById(panel).setVisibility(panel == vista ? View.VISIBLE : View.GONE);
		}
		whereIs = codigo;
	}

	// El centro del mapa es la última ubicación conocida del dispositivo
	private void pedirTaxi() {
		// Only the GPS provider is asked; with no fix yet the previous centre in GlobalVars is
		// kept.
		Location ubicacion = ((LocationManager) getSystemService(LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (ubicacion != null) {
			GlobalVars.latitudCentro = ubicacion.getLatitude();
			GlobalVars.longitudCentro = ubicacion.getLongitude();
		}
		String cantidad = texto(R.id.etCantidad);
		// An empty count field means one taxi; "3" gives 3.
		GlobalVars.cantidadServicios = cantidad.equals("") ? 1 : Integer.parseInt(cantidad);
		// whereIs moves to "6" while the request panel stays visible; pressing back then shows the
		// map and sets it to "1".
		whereIs = "6";
		cambiarEstadoBoton(R.id.imPedirTaxi, false);
		new ConexionServidor(this).solicitarTaxi(texto(R.id.etDireccion),
				texto(R.id.etReferencia), texto(R.id.etCaracteristicas),
				GlobalVars.bonoPromocionalAsignado);
	}

	/**
	 * Posts the toast to the UI thread, so callers on background threads can use it.
	 */
	public void mensajeEstadoRegistro(final String mensaje) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, mensaje, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void cambiarEstadoBoton(int id, boolean estado) {
		findViewById(id).setEnabled(estado);
	}

	public void servicioLogin(String correo, String pass, String vistaDesde) {
		new ConexionServidor(this).loginCliente(correo, pass, vistaDesde);
	}

	// Guarda la sesión y registra el código de notificaciones del dispositivo
	public void registrarSesion() {
		// The user id is written first, so a later start restores the session even if push
		// registration below fails.
		preferencias.edit().putString("idUsuario", GlobalVars.idUsuario).apply();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Registration goes over the network, hence doInBackground; an IOException is
					// logged and yields null.
					return GoogleCloudMessaging.getInstance(MainActivity.this)
							.register(getString(R.string.gcmSenderId));
				} catch (IOException e) {
					Log.w("ExceptionRegGCM", e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String codigo) {
				// Only a code actually obtained is sent to the server; a failed registration is
				// not retried here.
				if (codigo != null) {
					new ConexionServidor(MainActivity.this).registrarCodigoApp(codigo);
				}
			}
		}.execute();
	}

	public void volverAlMapa(int vistaDesde) {
		mostrarPanel(R.id.vistaPrincipal, "1");
	}

	/**
	 * Fills the user summary from GlobalVars just before showing the panel, so it reflects the
	 * latest loaded or updated details.
	 */
	public void volverAlPanelUsuario(int vistaDesde) {
		((TextView) findViewById(R.id.tvDatosUsuario)).setText(getString(
				R.string.datosUsuario, GlobalVars.nombreUsuario,
				GlobalVars.correoUsuario, GlobalVars.numeroTelefono));
		mostrarPanel(R.id.vistaPanelUsuario, "5");
	}

	public void irAPanelEspera(int vistaDesde) {
		mostrarPanel(R.id.vistaEspera, "9");
	}

	public void volverAlPanelPedirTaxi() {
		// Shares code "9" with the waiting panel, so whereIs alone does not tell the two apart.
		mostrarPanel(R.id.vistaPedirTaxi, "9");
	}

	// La única ventana emergente, la de recuperar la contraseña, se abre desde el login
	public void removerPop(int vista, String whereIs) {
		mostrarPanel(R.id.vistaLoginUsuario, whereIs);
	}

	public void habilitarBotonesMapa() {
		for (int boton : BOTONES_MAPA) {
			cambiarEstadoBoton(boton, true);
		}
	}

	public void desactivarBotonesMapa() {
		for (int boton : BOTONES_MAPA) {
			cambiarEstadoBoton(boton, false);
		}
	}

	// Agrega la dirección recién solicitada a los favoritos si aún no está
	public void guardarFavorito() {
		// Duplicates are found by address only, so the same address with a different reference is
		// not added again.
		for (Favorito favorito : GlobalVars.listaFavoritos) {
			if (favorito.getDireccion().equals(GlobalVars.ultimaDireccionRegistrada)) {
				return;
			}
		}
		// The address doubles as the name, the id is left empty, and coordinates are stored as
		// text, e.g. 4.6 becomes "4.6".
		GlobalVars.listaFavoritos.add(new Favorito("",
				GlobalVars.ultimaDireccionRegistrada,
				GlobalVars.ultimaDireccionRegistrada,
				String.valueOf(GlobalVars.latitudUltimoServicio),
				String.valueOf(GlobalVars.longitudUltimoServicio),
				GlobalVars.ultimaReferenciaRegistrada));
		llenarTablaFavoritos();
	}

	public void setTablaFavoritosPanelFavoritos() {
		llenarTablaFavoritos();
		mostrarPanel(R.id.vistaFavoritos, "10");
	}

	private void llenarTablaFavoritos() {
		TableLayout tabla = (TableLayout) findViewById(R.id.tablaFavoritos);
		// The table is rebuilt from scratch each time, so rows never pile up across calls.
		tabla.removeAllViews();
		for (Favorito favorito : GlobalVars.listaFavoritos) {
			TableRow fila = new TableRow(this);
			TextView texto = new TextView(this);
			// Each row shows the name above the reference, on two lines.
			texto.setText(favorito.getNombre() + "\n" + favorito.getReferencia());
			fila.addView(texto);
			tabla.addView(fila);
		}
	}

	public void guardarIdServicio() {
		// Overwrites the stored ids with the current list, e.g. [12, 15] is saved as "12,15"; an
		// empty list saves "", which onCreate treats as nothing pending.
		preferencias.edit().putString("idServiciosRegistrados",
				TextUtils.join(",", GlobalVars.idServiciosRegistrados)).apply();
	}

	/**
	 * Clears both the stored and the in-memory list, so a later start finds nothing to track.
	 */
	public void borrarIdServicio() {
		preferencias.edit().remove("idServiciosRegistrados").apply();
		GlobalVars.idServiciosRegistrados.clear();
	}

	public void eliminarServicio(String idServicio) {
		GlobalVars.idServiciosRegistrados.remove(idServicio);
		GlobalVars.idsServiciosAceptados.remove(idServicio);
		// Removal goes through the iterator because removing inside a for-each would throw
		// ConcurrentModificationException; every driver of that service is dropped, not only the
		// first.
		Iterator<ConductorAsignado> conductores = GlobalVars.conductorServicioAsignado.iterator();
		while (conductores.hasNext()) {
			if (conductores.next().getIdServicioAsignado().equals(idServicio)) {
				conductores.remove();
			}
		}
		// Saves the shorter id list and redraws the driver rows so both match the removal.
		guardarIdServicio();
		llenarConductores();
	}

	/**
	 * Resets all service bookkeeping; favourites and the saved user id are left untouched.
	 */
	public void inicializarArraysServiciosMultiples() {
		borrarIdServicio();
		GlobalVars.idsServiciosCancelados.clear();
		GlobalVars.idsServiciosAceptados.clear();
		GlobalVars.idsServiciosIniciados.clear();
		GlobalVars.idsServiciosNoAsignados.clear();
		GlobalVars.conductorServicioAsignado.clear();
		GlobalVars.estadoTrackingTaxi = "";
	}

	public void taxiTrackingService() {
		// Starting again is harmless: TaxiTrackingService re-posts its poll after removing the old
		// one, so polling never doubles.
		startService(new Intent(this, TaxiTrackingService.class));
	}

	public void finalizaTaxiTracking() {
		stopService(new Intent(this, TaxiTrackingService.class));
	}

	public void eventoTrackingTaxi() {
		irAPanelEspera(R.id.vistaPedirTaxi);
	}

	public void trackingTaxiMensaje() {
		llenarConductores();
		mostrarPanel(R.id.vistaTrackingTaxi, "7");
	}

	// Una fila por conductor asignado; pide la foto que aún no ha llegado
	private void llenarConductores() {
		LinearLayout lista = (LinearLayout) findViewById(R.id.listaConductores);
		lista.removeAllViews();
		for (ConductorAsignado conductor : GlobalVars.conductorServicioAsignado) {
			// Inflated with the list as parent but not attached, so its layout params apply and
			// addView below adds it once.
			View fila = getLayoutInflater().inflate(R.layout.fila_conductor, lista, false);
			if (conductor.getFotoConductor() != null) {
				((ImageView) fila.findViewById(R.id.ivFotoConductor))
						.setImageBitmap(conductor.getFotoConductor());
			} else {
				// While fotoConductor is null a download is requested every time the rows are
				// redrawn.
				new ConexionServidor(this).descargarFotoConductor(conductor.getUrlFotoConductor());
			}
			((TextView) fila.findViewById(R.id.tvDatosConductor)).setText(getString(
					R.string.datosConductor, conductor.getNombreConductor(),
					conductor.getTelefonoConductor(), conductor.getPlaca(),
					conductor.getLateral()));
			// The driver object is the tag that onClick reads back for both the message and cancel
			// buttons.
			fila.findViewById(R.id.btnMensajeConductor).setTag(conductor);
			fila.findViewById(R.id.btnMensajeConductor).setOnClickListener(this);
			fila.findViewById(R.id.btnCancelarServicio).setTag(conductor);
			fila.findViewById(R.id.btnCancelarServicio).setOnClickListener(this);
			lista.addView(fila);
		}
	}

	public void cancelarTaxi(String motivo) {
		ConexionServidor conexion = new ConexionServidor(this);
		// One cancel request per registered service, each carrying the current whereIs.
		for (String idServicio : GlobalVars.idServiciosRegistrados) {
			conexion.cancelarTaxi(whereIs, idServicio);
		}
	}

	public void finalizarServicios() {
		// Polling stops before the lists are cleared, the map buttons unlocked and the map shown.
		finalizaTaxiTracking();
		inicializarArraysServiciosMultiples();
		habilitarBotonesMapa();
		volverAlMapa(R.id.vistaTrackingTaxi);
	}
}
