/*
 * Sends a taxi customer's requests to one HTTP endpoint and turns each JSON reply into UI
 * feedback, global state changes and callbacks. Each public method checks connectivity and starts
 * one AsyncTask inner class. Its doInBackground posts "data=" plus a JSON object holding METHOD
 * and PARAMS through the shared HttpPost, then stores RESULT and its ESTADO in this instance's
 * fields or in GlobalVars. onPostExecute then runs on the UI thread and calls MainActivity or, for
 * polling, TaxiTrackingService, both reached by casting context. Service-id lists in GlobalVars
 * link the tasks: registration fills them, and tracking and cancellation read and extend them.
 */
package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranefen.luxorapp.MainActivity;
import com.dranefen.luxorapp.R;
import com.dranefen.luxorapp.TaxiTrackingService;
import com.dranefen.objetos.ConductorAsignado;
import com.dranefen.objetos.Favorito;
import com.dranefen.objetos.GlobalVars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All inner tasks reuse this instance's single HttpPost, setting its entity and content-type
 * header just before executing it. They pass results through the fields below rather than through
 * AsyncTask return values, which are null in every task here.
 */
public class ConexionServidor {
	// Class con las comunicaciones al server
	HttpParams httpParams = new BasicHttpParams();
	/**
	 * Result fields are written in doInBackground and read in onPostExecute. Every task of this
	 * instance shares them. Only the registration and profile-update tasks reset estadoRegistro to
	 * "FALSE" before their request; in the others a call that fails before parsing leaves the last
	 * value in place, and for these two fields that starts as "FALSE".
	 */
	String estadoRegistro = "FALSE";
	/**
	 * Written only by ConsumirCancelarServicioInfoWindow from the reply's ESTADO and never reset
	 * in this class. If a later cancel on the same instance fails before parsing, its
	 * onPostExecute reads the earlier value.
	 */
	String estadoCancelado = "FALSE";
	/**
	 * Filled from params[2] by the login task and read in its onPostExecute through
	 * Integer.valueOf, so it must be a decimal int string. The registration flow supplies one with
	 * String.valueOf(R.id.vistaRegistroUsuario).
	 */
	String vistaDesde;
	/**
	 * Set by the registration task from its params and read again in its onPostExecute to log the
	 * new account in. The login task declares locals with the same names, so it leaves these
	 * fields untouched.
	 */
	String correo, pass;
	/**
	 * Only the password-recovery task writes it. It starts as the empty string, which is neither
	 * "TRUE" nor "FALSE", so a first recovery request that fails before parsing reaches the final
	 * else branch of that task's onPostExecute.
	 */
	String estadoServicio = "";
	/**
	 * Shared MENSAJE text. The registration, favorites and recovery tasks write it, and the
	 * registration and recovery callbacks compare it word for word against fixed server messages.
	 */
	String mensajeServicio = "";
	/**
	 * Most callbacks and offline branches cast it to MainActivity, while ConsumirTrackingTaxi
	 * casts it to TaxiTrackingService. An instance therefore works only for the methods whose cast
	 * matches the Context it was built with; a mismatch ends in ClassCastException.
	 */
	Context context;
	/**
	 * Built once in the constructor with the server URL. Every task replaces its entity with
	 * setEntity before execute, so the body sent is whatever the current task put there.
	 */
	HttpPost httpPost;
	HttpClient httpClient;
	/**
	 * Holds the IDS array of the latest service-registration reply until onPostExecute copies it
	 * into GlobalVars.idsServicios on the success path.
	 */
	JSONArray idsServiciosAGuardar;
	/**
	 * Copied from cancelarTaxi's argument before the cancel task starts. Only
	 * ConsumirCancelarServicio.onPostExecute reads it, to pick the screen shown once every
	 * registered service is cancelled.
	 */
	String whereIs;
	String cuerpoJson;
	String observacionesServicio;

	/**
	 * Reads the endpoint from the urlServidorDedicado string resource, so context must give access
	 * to resources at construction time. Both timeouts are set before the client is created, so
	 * every request from this instance is bound by them.
	 */
	public ConexionServidor(Context context) {
		this.context = context;
		httpPost = new HttpPost(context.getString(R.string.urlServidorDedicado));
		// 30 * 1000 = 30000 ms, so connecting, and then each wait for response data, may each take
		// up to thirty seconds before an IOException reaches a task's catch block.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000); // Timeout Limit
		HttpConnectionParams.setSoTimeout(httpParams, 30*1000); // Tiempo transmision datos (Socket)
		httpClient = new DefaultHttpClient(httpParams);
	}
	
	/**
	 * The array order is the contract with ConsumirInsertarCliente, which reads index 0 as name, 1
	 * as e-mail, 2 as password and 3 as phone. Offline, no request is made: the user sees
	 * Sin_Internet and true is passed to cambiarEstadoBoton for the register button.
	 */
	public void registrarCliente(String nombre, String correo, String pass,
			String telefono) {
		String[] params = { nombre, correo, pass, telefono };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirInsertarCliente().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(R.id.imRegistrarUsuario,
					true);
		}
	}

	/**
	 * Offline feedback here is a Toast built from context alone, so unlike most methods this one
	 * does not need context to be MainActivity.
	 */
	public void enviarMensajeUsuario(String mensaje, String idConductor,
			String idCliente) {
		String[] params = { mensaje, idConductor, idCliente };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirEnviarMensajeUsuario().execute(params);
		} else {
			Toast.makeText(context, context.getString(R.string.Sin_Internet),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The task sends the code and only logs the reply. Nothing is called back, so the caller gets
	 * no success or failure signal apart from the offline Toast.
	 */
	public void registrarCodigoApp(String codigo) {
		String[] params = { codigo };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarCodigoApp().execute(params);
		} else {
			Toast.makeText(context, context.getString(R.string.Sin_Internet),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The task picks the record to change by GlobalVars.idUsuario. In this class only the login
	 * and client-data tasks fill that global, so one of them must have succeeded first.
	 */
	public void actualizarCliente(String nombre, String telefono) {
		String[] params = { nombre, telefono };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirActualizarCliente().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(
					R.id.imAceptarActInformacionUsuario, true);
		}
	}

	/**
	 * vistaDesde travels through the task into Integer.valueOf in onPostExecute. A value that is
	 * not a decimal int string therefore throws there, on the UI thread, once login succeeds.
	 */
	public void loginCliente(String correo, String pass, String vistaDesde) {
		String[] params = { correo, pass, vistaDesde };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirLoginCliente().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(R.id.imLoginUsuario,
					true);
			Log.w("Sin Internet", "Ok");
		}
	}

	/**
	 * The index order must match ConsumirRegistrarServicio: address, reference, taxi features,
	 * promotional code.
	 */
	public void solicitarTaxi(String direccion, String referencia, String caracteristicasTaxi, String bonoPromocional) {
		String[] params = { direccion, referencia, caracteristicasTaxi, bonoPromocional };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarServicio().execute(params);
			// execute returns at once. AsyncTask.execute is called on the UI thread and
			// onPostExecute is posted back to that same thread, so this assignment happens before
			// the task's onPostExecute sets the flag to false.
			GlobalVars.banderaLoaderinterfaz = true;
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(R.id.imPedirTaxi, true);
		}
	}

	/**
	 * Only address and reference are passed. The task takes the coordinates from the last
	 * successful main request, and the offline branch re-enables no button.
	 */
	public void solicitarTaxiAdicional(String direccion, String referencia) {
		String[] params = { direccion, referencia };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarServicioAdicional().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * Each call cancels a single service id. whereIs is stored before execute so the callback can
	 * read it. cancelandoTaxi stays true until a callback finds every registered id cancelled, and
	 * while it is true ConsumirTrackingTaxi does not call nuevoEstadoTrackingMensaje.
	 */
	public void cancelarTaxi(String whereIs, String idServicio) {
		String[] params = { idServicio };
		this.whereIs = whereIs;
		if (Conexion.isConnectingToInternet(context)) {
			GlobalVars.cancelandoTaxi = true;
			new ConsumirCancelarServicio().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(R.id.imPedirTaxi, true);
		}
	}

	/**
	 * Takes no id: the task sends GlobalVars.idServicioACancelar, so that global must be set
	 * before this is called.
	 */
	public void cancelarServicio() {
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirCancelarServicioInfoWindow().execute();
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context).cambiarEstadoBoton(R.id.imPedirTaxi, true);
		}
	}

	/**
	 * trackingRespuestaPendiente is set only when a request actually starts, and onPostExecute
	 * clears it. It therefore stays true while a tracking reply is outstanding.
	 */
	public void trackingTaxi() {

		if (Conexion.isConnectingToInternet(context)) {
			GlobalVars.trackingRespuestaPendiente = true;
			new ConsumirTrackingTaxi().execute();
		} else {
			// context is the TaxiTrackingService here, not MainActivity.
			Toast.makeText(context, context.getString(R.string.Sin_Internet),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends the same request as trackingTaxi but reports through MainActivity, as its offline
	 * branch already does, so this instance must have been built with MainActivity.
	 */
	public void verificarServicioTrackingTaxi() {

		if (Conexion.isConnectingToInternet(context)) {
			GlobalVars.trackingRespuestaPendiente = true;
			new ConsumirVerificarServicioTrackingTaxi().execute();
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * The task refreshes the user fields in GlobalVars and only logs its outcome; no screen is
	 * updated.
	 */
	public void datosCliente(String idCliente) {
		String[] params = { idCliente };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirDatosCliente().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * The reply replaces GlobalVars.listaFavoritos only when ESTADO is "TRUE". The task then asks
	 * MainActivity to redraw the favorites table, or shows errorFavoritos.
	 */
	public void listarFavoritos(String idCliente) {
		String[] params = { idCliente };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirListarFavoritos().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * Object[] matches the AsyncTask<Object, Void, String> type of ConsumirDescargarFotoConductor,
	 * whose doInBackground casts element 0 back to String.
	 */
	public void descargarFotoConductor(String url) {
		Object[] params = { url };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirDescargarFotoConductor().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
		}
	}
	
	/**
	 * Offline, the recovery popup's send button gets true through cambiarEstadoBoton. The online
	 * path does the same at the end of the task's onPostExecute.
	 */
	public void recuperarContrasena(String correo){
		String[] params = { correo };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRecuperarContrasena().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.Sin_Internet));
			((MainActivity) context)
					.cambiarEstadoBoton(R.id.btnEnviarPopRecuperarContrasena, true);
		}
	}

	/**
	 * Joins the response body line by line. readLine drops line terminators, so a reply split
	 * across an opening brace, a key-value line and a closing brace becomes one line, which
	 * JSONObject parses the same way. InputStreamReader uses the platform default charset. If
	 * reading fails midway, the text read so far is returned and the caller's JSON parse of it
	 * normally throws into its catch block. The stream is left open.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirInsertarCliente extends AsyncTask<String, Void, String> {
		/**
		 * Created when the task object is built in registrarCliente, so the dialog exists before
		 * onPreExecute shows it.
		 */
		final ProgressDialog dialog = new ProgressDialog(context);
		/**
		 * Holds PROMOCIONAL_CODE from the reply. It stays "" when the request fails before that
		 * key is read.
		 */
		String bonoPromocionalAsignado = "";

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			estadoRegistro = "FALSE";
			try {
				String nombre = params[0];
				correo = params[1];
				pass = params[2];
				String telefono = params[3];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", correo);
				paramsJson.put("PASS", pass);
				// Only the name is percent-encoded inside the JSON. The one-argument
				// URLEncoder.encode uses the platform default charset, which is UTF-8 on Android,
				// so "a ñ" is sent as "a+%C3%B1". E-mail, password and phone go in as typed.
				paramsJson.put("NOMBRECOMPLETO", URLEncoder.encode(nombre));
				paramsJson.put("DIRECCION", "");
				paramsJson.put("NUMEROTELEFONO", telefono);
				paramsJson.put("LATITUD", "");
				paramsJson.put("LONGITUD", "");
				paramsJson.put("TIPO", "PERSONA");
				paramsJson.put("ADMINISTRADOR", "");
				paramsJson.put("TELEFONOADMINISTRADOR", "");
				paramsJson.put("ENCARGADO", "");
				paramsJson.put("CODIGO", "null");
				paramsJson.put("BARRIO", "");
				paramsJson.put("ZONA_ID", "");
				paramsJson.put("REFERENCIA", "");
				// Capturar Id
				TelephonyManager tm = (TelephonyManager) ((MainActivity) context)
						.getBaseContext().getSystemService(
								Context.TELEPHONY_SERVICE);
				// Tries the SIM serial first, then the device id, then Settings.Secure.ANDROID_ID,
				// taking each fallback only when the previous value is null or empty. These
				// TelephonyManager calls need phone-state permission; a SecurityException here is
				// caught by the generic catch, which leaves estadoRegistro at "FALSE".
				String idPhone = tm.getSimSerialNumber();
				if (idPhone == null || idPhone.equals("")) {
					idPhone = tm.getDeviceId();
				}
				if (idPhone == null || idPhone.equals("")) {
					idPhone = Settings.Secure.getString(((MainActivity) context)
							.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);
				}

				paramsJson.put("SIM_ID", idPhone);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "insertarCliente");
				objSend.put("PARAMS", paramsJson);
				// entity pasa los parametros
				Log.w("RecibidoRegCliente", "METHOD=insertarCliente CORREO=" + correo);
				// The body is the text data= followed by the JSON as it stands. Apart from the
				// fields passed through URLEncoder above, characters inside the JSON are not
				// percent-encoded.
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				JSONObject objJson = new JSONObject(result.toString());
				Log.w("RespuestaRegistro", result.toString());
				// The cast requires RESULT to be a JSON object. Anything else throws
				// ClassCastException, which the generic catch takes.
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estadoRegistro = resultJson.getString("ESTADO");
				mensajeServicio = resultJson.getString("MENSAJE");
				// Read after ESTADO and MENSAJE. If the key is missing, getString throws after
				// estadoRegistro already holds the server's value, so a "TRUE" reply without a
				// code still takes the success path with an empty bonus.
				bonoPromocionalAsignado = resultJson.getString("PROMOCIONAL_CODE");

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Marks an operation with a loader as running; onPostExecute clears it on the UI
			// thread whatever the outcome.
			GlobalVars.banderaLoaderinterfaz = true;
			dialog.setMessage(context.getString(R.string.Registrando));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			GlobalVars.banderaLoaderinterfaz = false;
			dialog.dismiss();
			// There are three outcomes. "TRUE" announces success and logs in; "FALSE" re-enables
			// the button and shows a specific or generic error. Any other ESTADO value matches
			// neither branch, so after the dialog closes nothing else happens.
			if (estadoRegistro.equals("TRUE")) {
				Log.w("Registro1", "Ok");
				String bonoAsignadoString = "";
				// A code counts unless it is null, empty or the text NaN. For "ABC1" the user gets
				// the bonus sentence and GlobalVars keeps "ABC1". Otherwise the global is cleared,
				// so an earlier code does not carry over.
				if(bonoPromocionalAsignado != null && !bonoPromocionalAsignado.equals("") && !bonoPromocionalAsignado.equals("NaN")){
					bonoAsignadoString = "RTC, le ha regalado un bono para su proxima carrera, solicite un taxi, para hacerlo efectivo";
					GlobalVars.bonoPromocionalAsignado = bonoPromocionalAsignado;
				}
				else{
					GlobalVars.bonoPromocionalAsignado = "";
				}
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Registrado) + ". " + bonoAsignadoString);
				// Next the new account is logged in straight away, using the e-mail and password
				// kept in the shared fields. The registration view id is passed as a string, which
				// the login task turns back into an int.
				Log.w("Registro2", "Ok");

				((MainActivity) context).servicioLogin(correo, pass, String.valueOf(R.id.vistaRegistroUsuario));
				
			} else if (estadoRegistro.equals("FALSE")) {

				((MainActivity) context).cambiarEstadoBoton(R.id.imRegistrarUsuario, true);

				// Compared with equals, so the server text must match exactly, trailing period
				// included; any other MENSAJE gets the generic errorRegistro text.
				if (mensajeServicio.equals("CorreoYaRegistrado.")) {
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.correoRegistradoPreviamente));
				} else {
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorRegistro));
				}
			}

		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirEnviarMensajeUsuario extends
			AsyncTask<String, Void, String> {

		String text = "";
		/**
		 * A per-task flag rather than a shared field. It starts false for every send, so any
		 * failure before the reply is parsed shows the error Toast.
		 */
		Boolean estadoServicios = false;

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {

				// Percent-encoded before it goes into the JSON, like the other free-text fields,
				// so spaces become plus signs on the wire.
				String mensaje = URLEncoder.encode(params[0]);
				String idConductor = params[1];
				String idCliente = params[2];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("MENSAJE", mensaje);
				paramsJson.put("IDCONDUCTOR", idConductor);
				paramsJson.put("IDCLIENTE", idCliente);
				paramsJson.put("DESTINATARIO", "TAXISTA");

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "insertarMensajes");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				Log.w("llamado", "data=" + objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject objJson = new JSONObject(result.toString());

				Log.w("Respuesta envío mensaje", result.toString());

				JSONObject resultJson = (JSONObject) objJson.get("RESULT");

				// Only the exact string "TRUE" counts as delivered. A missing ESTADO throws into
				// the catch and leaves the flag false.
				if (resultJson.getString("ESTADO").equals("TRUE")) {
					estadoServicios = true;
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(context, context.getString(R.string.Enviando),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(final String result) {

			if (estadoServicios) {

				Toast.makeText(context,
						context.getString(R.string.mensajeEnviado),
						Toast.LENGTH_SHORT).show();

			} else {

				Toast.makeText(context,
						context.getString(R.string.errorEnviandoMensaje),
						Toast.LENGTH_SHORT).show();

			}

		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirRegistrarCodigoApp extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {
				// Registers the code with APLICACION USUARIO and DISPOSITIVO ANDROID. The reply's
				// ESTADO and MENSAJE are read only for logging.
				String codigoApp = params[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CODIGO", codigoApp);
				paramsJson.put("APLICACION", "USUARIO");
				paramsJson.put("DISPOSITIVO", "ANDROID");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "registrarCodigoApp");
				objSend.put("PARAMS", paramsJson);
				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				Log.w("EnviadoRegCliente", objSend.toString());
				Log.w("RecibidoRegCliente", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				String estado = resultJson.getString("ESTADO");
				String mensajeRegistro = resultJson.getString("MENSAJE");
				if (estado.equals("TRUE")) {

				}

				Log.w("RespuestaRegistro", "Mensaje:" + mensajeRegistro);
			} catch (ClientProtocolException e) {
				Log.w("ExceptionRegGCM", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("ExceptionRegGCM", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("ExceptionRegGCM", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final String result) {

		}
	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirActualizarCliente extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			estadoRegistro = "FALSE";
			try {
				String nombre = params[0];
				String telefono = params[1];
				JSONObject paramsJson = new JSONObject();
				// The account is chosen by the global id, not by an argument, so the update always
				// targets the last user loaded into GlobalVars.
				paramsJson.put("ID", GlobalVars.idUsuario);
				paramsJson.put("NOMBRECOMPLETO", URLEncoder.encode(nombre));
				// These are the four-letter text null, not JSON null, so the server receives
				// strings for these fields.
				paramsJson.put("DIRECCION", "null");
				paramsJson.put("NUMEROTELEFONO", telefono);
				paramsJson.put("ACTIVO", "1");
				paramsJson.put("ADMINISTRADOR", "null");
				paramsJson.put("TELEFONOADMINISTRADOR", "null");
				paramsJson.put("ENCARGADO", "null");
				paramsJson.put("CODIGO", "null");
				paramsJson.put("TIPO", "PERSONA");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "actualizarCliente");
				objSend.put("PARAMS", paramsJson);
				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estadoRegistro = resultJson.getString("ESTADO");
				// The globals are updated only when the server confirms. They get the name as
				// typed, while the server got the percent-encoded form.
				if (estadoRegistro.equals("TRUE")) {
					GlobalVars.nombreUsuario = nombre;
					GlobalVars.numeroTelefono = telefono;
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context
					.getString(R.string.actualizandoDatos));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;
			// Success shows the confirmation and returns to the user panel. Any other state,
			// including a request that failed before parsing, shows errorActualizando and
			// re-enables the accept button.
			if (estadoRegistro.equals("TRUE")) {

				((MainActivity) context).mensajeEstadoRegistro(context
						.getString(R.string.actualizadaCorrectamente));
				((MainActivity) context)
						.volverAlPanelUsuario(R.id.vistaActualizarInformacionUsuario);
			} else {

				((MainActivity) context)
						.mensajeEstadoRegistro(context
								.getString(R.string.errorActualizando));
				((MainActivity) context).cambiarEstadoBoton(
						R.id.imAceptarActInformacionUsuario, true);
			}

		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirLoginCliente extends AsyncTask<String, Void, String> {
		final ProgressDialog dialog = new ProgressDialog(context);
		/**
		 * Per-task MENSAJE that onPostExecute uses to choose between the two welcome variants.
		 */
		String mensajeLogin = "";

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {
				String correo = params[0];
				String pass = params[1];
				// Kept in the shared field because onPostExecute needs it to choose the view to
				// return to, and doInBackground returns null rather than passing it along.
				vistaDesde = params[2];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", correo);
				paramsJson.put("PASS", pass);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "loginCliente");
				objSend.put("PARAMS", paramsJson);
				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				Log.w("EnviadoLogin", "METHOD=loginCliente CORREO=" + correo);
				Log.w("RecibidoLogin", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// Unlike registration, login does not reset estadoRegistro first. If this line is
				// never reached, the callback sees whatever the last task on this instance left
				// there.
				estadoRegistro = resultJson.getString("ESTADO");
				mensajeLogin = resultJson.getString("MENSAJE");
				// RESULTADO is read only on success. A key missing from it throws before the
				// global assignments, leaving the previous user in GlobalVars. estadoRegistro is
				// already "TRUE", though, so onPostExecute still runs the success branch.
				if (resultJson.getString("ESTADO").equals("TRUE")) {
					// Resultado del objeto
					JSONObject resultadoJson = (JSONObject) resultJson
							.get("RESULTADO");

					String id, correoE, nombre, nTelefono, direccion, fechaRegistro, latitud, longitud, activo;
					id = resultadoJson.getString("ID");
					correoE = resultadoJson.getString("CORREO");
					nTelefono = resultadoJson.getString("NUMEROTELEFONO");
					nombre = resultadoJson.getString("NOMBRECOMPLETO");
					// This value and the date, active and coordinate values are read but not
					// stored. Their getString calls still throw when a key is absent, which skips
					// the assignments below.
					String numeroDocumento = resultadoJson.getString("NUMERODOCUMENTO");
					direccion = resultadoJson.getString("DIRECCION");
					fechaRegistro = resultadoJson.getString("FECHAREGISTRO");
					activo = resultadoJson.getString("ACTIVOS");
					latitud = resultadoJson.getString("LATITUD");
					longitud = resultadoJson.getString("LONGITUD");

					// Asignacion de variables
					GlobalVars.idUsuario = id;
					GlobalVars.correoUsuario = correoE;
					GlobalVars.nombreUsuario = nombre;
					GlobalVars.direccionUsuario = direccion;
					GlobalVars.numeroTelefono = nTelefono;
				} else {
					Log.w("Error", result.toString());
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			Log.w("PreExLogin1", "Ok");
			GlobalVars.banderaLoaderinterfaz = true;
			dialog.setMessage(context.getString(R.string.Iniciando_Sesion));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
			Log.w("PreExLogin2", "Ok");
		}

		@Override
		protected void onPostExecute(final String result) {
			Log.w("PostExLogin1", "Ok");
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;
			// Success needs ESTADO "TRUE" and MENSAJE exactly "LoginCorrecto1" or
			// "LoginCorrecto2". With "TRUE" and any other message, the dialog closes, nothing else
			// happens and the login button stays as it was.
			if (estadoRegistro.equals("TRUE")) {
				// Both variants mark the session as logged in, register it and return to the map;
				// the second shows one more welcome string after the first. Integer.valueOf throws
				// NumberFormatException here if vistaDesde is not numeric.
				if (mensajeLogin.equals("LoginCorrecto1")) {
					GlobalVars.taxiRapidoActivo = false;
					Log.w("LOGIN", estadoRegistro);
					((MainActivity) context).isLogin = true;
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.bienvenidaUtaxi1));
					((MainActivity) context).registrarSesion();
					((MainActivity) context).volverAlMapa(Integer.valueOf(vistaDesde));
				} else if (mensajeLogin.equals("LoginCorrecto2")) {
					GlobalVars.taxiRapidoActivo = false;
					Log.w("LOGIN", estadoRegistro);
					((MainActivity) context).isLogin = true;
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.bienvenidaUtaxi1));
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.bienvenidaUtaxi2));
					((MainActivity) context).registrarSesion();
					((MainActivity) context).volverAlMapa(Integer.valueOf(vistaDesde));
				}

			} else {
				// taxiRapidoActivo ends false after a successful login and true after any failure,
				// including a request that never reached the server.
				GlobalVars.taxiRapidoActivo = true;
				((MainActivity) context).mensajeEstadoRegistro(context
						.getString(R.string.errorLogin));
				((MainActivity) context).cambiarEstadoBoton(R.id.imLoginUsuario,
						true);
			}
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirRegistrarServicio extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);
		String responseEstado = "FALSE";
		String mensajeString = context.getString(R.string.errorSolicitandoTaxi);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {
				String direccion = params[0];
				String referencia = params[1];
				String caracteristicasTaxi = params[2];
				String bonoPromocional = params[3];

				// Saved before the request is sent, so these globals hold the last address asked
				// for even when the request fails.
				GlobalVars.ultimaDireccionRegistrada = direccion;
				GlobalVars.ultimaReferenciaRegistrada = referencia;

				JSONObject paramsJson = new JSONObject();
				// The position is the map centre held in GlobalVars when the background step runs,
				// converted with String.valueOf. The same centre is copied to the last-service
				// coordinates below for each newly accepted id.
				paramsJson.put("LATITUD",String.valueOf(GlobalVars.latitudCentro));
				paramsJson.put("LONGITUD",String.valueOf(GlobalVars.longitudCentro));
				paramsJson.put("DIRECCION", URLEncoder.encode(direccion));
				paramsJson.put("REFERENCIA", URLEncoder.encode(referencia));
				paramsJson.put("CARACTERISTICAS", caracteristicasTaxi);
				paramsJson.put("CLIENTEID", GlobalVars.idUsuario);
				// The number of taxis asked for comes from GlobalVars.cantidadServicios. The reply
				// carries one IDS entry and one ESTADO entry per service.
				paramsJson.put("CANTIDADES", GlobalVars.cantidadServicios);
				paramsJson.put("BONO", bonoPromocional);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD",
						"registrarServiciosMultiplesAndroidCaracteristicas");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity().getContent());
				Log.w("Send-SolicitarTaxi", objSend.toString());
				Log.w("Reci-SolicitarTaxi", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				responseEstado = resultJson.getString("ESTADO");
				mensajeString = resultJson.getString("MENSAJE");

				// Resultado del objeto
				JSONObject resultadoServ = (JSONObject) resultJson
						.get("RESULTADO");
				// IDS and ESTADO are parallel arrays matched by index. If ESTADO is shorter,
				// getString throws at the first missing index, and ids added before it stay
				// registered.
				JSONArray ids = resultadoServ.getJSONArray("IDS");
				JSONArray estados = resultadoServ.getJSONArray("ESTADO");

				idsServiciosAGuardar = ids;

				// For IDS ["41","42"] with ESTADO ["TRUE","FALSE"], only "41" is added. An id
				// already in the list is not added twice, and the last-service coordinates are not
				// rewritten for it.
				for (int i = 0; i < ids.length(); i++) {
					String estado = estados.getString(i);
					if (estado.equals("TRUE")) {
						if (!GlobalVars.idServiciosRegistrados.contains(ids
								.getString(i))) {
							GlobalVars.idServiciosRegistrados.add(ids
									.getString(i));
							GlobalVars.latitudUltimoServicio = GlobalVars.latitudCentro;
							GlobalVars.longitudUltimoServicio = GlobalVars.longitudCentro;
						}
					}
				}

				// The test uses the whole global list, including ids from earlier requests. A
				// reply where every entry is "FALSE" still gives "TRUE" when an earlier service is
				// registered; an empty list gives "FALSE", which onPostExecute shows as sinTaxis.
				if (GlobalVars.idServiciosRegistrados.size() > 0) {
					estadoRegistro = "TRUE";

				} else {
					estadoRegistro = "FALSE";
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		/**
		 * The dialog blocks touches while the request runs. The order-taxi button is passed true
		 * here, before the reply arrives.
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.solicitandoTaxi));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
			((MainActivity) context).cambiarEstadoBoton(R.id.imPedirTaxi, true);
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;

			// responseEstado starts as "FALSE" and mensajeString as errorSolicitandoTaxi. A request
			// that fails before ESTADO is parsed therefore shows that error here.
			if (responseEstado.equals("FALSE")) {
				((MainActivity) context).mensajeEstadoRegistro(mensajeString);
			} else {
				// Reached only when ESTADO is not "FALSE". estadoRegistro then holds the value
				// computed from the global list. If parsing stopped after ESTADO but before that
				// computation, it holds whatever an earlier task left.
				if (estadoRegistro.equals("TRUE")) {
					// This reads MainActivity's own whereIs, not this class's field. With "6" the
					// new ids are saved and tracking starts; with any other value the request is
					// cancelled at once through MainActivity.cancelarTaxi.
					if (((MainActivity) context).whereIs.equals("6")) {
						GlobalVars.bonoPromocionalAsignado = "";
						// The bonus is consumed and this reply's ids are published before the
						// MainActivity calls that follow, so the global already holds them when
						// those calls run.
						GlobalVars.idsServicios = idsServiciosAGuardar;
						((MainActivity) context).guardarFavorito();
						((MainActivity) context).guardarIdServicio();
						((MainActivity) context).taxiTrackingService();
						((MainActivity) context).eventoTrackingTaxi();
						if (GlobalVars.idServiciosRegistrados.size() > 1) {
						}
					} else {

						Log.w("Intefaz",((MainActivity) context).whereIs);
						((MainActivity) context).cancelarTaxi("Cancelado por el Cliente.");
					}

				} else if (estadoRegistro.equals("FALSE")) {
					((MainActivity) context).mensajeEstadoRegistro(context
							.getString(R.string.sinTaxis));

				} else {
					((MainActivity) context)
							.mensajeEstadoRegistro(context
									.getString(R.string.errorSolicitandoTaxi));
				}
			}
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirRegistrarServicioAdicional extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {
				String direccion = params[0];
				String referencia = params[1];
				JSONObject paramsJson = new JSONObject();
				// The coordinates come from the last service registered by
				// ConsumirRegistrarServicio, not from the current map centre, and exactly one taxi
				// is asked for.
				paramsJson.put("LATITUD",
						String.valueOf(GlobalVars.latitudUltimoServicio));
				paramsJson.put("LONGITUD",
						String.valueOf(GlobalVars.longitudUltimoServicio));
				paramsJson.put("DIRECCION", URLEncoder.encode(direccion));
				paramsJson.put("REFERENCIA", URLEncoder.encode(referencia));
				paramsJson.put("CLIENTEID", GlobalVars.idUsuario);
				paramsJson.put("CANTIDADES", "1");
				JSONObject objSend = new JSONObject();
				// Calls a different server method than the main request, without features or a
				// bonus code.
				objSend.put("METHOD", "registrarServiciosMultiplesAndroid");
				objSend.put("PARAMS", paramsJson);
				Log.w("EnviadoRegServ", objSend.toString());
				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				Log.w("RespuestaRegServ", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");

				// Resultado del objeto
				JSONObject resultadoServ = (JSONObject) resultJson
						.get("RESULTADO");
				JSONArray ids = resultadoServ.getJSONArray("IDS");
				JSONArray estados = resultadoServ.getJSONArray("ESTADO");

				idsServiciosAGuardar = ids;

				// Each entry overwrites estadoRegistro, so the last one decides. ESTADO
				// ["TRUE","FALSE"] ends as "FALSE" although the first id was added. Empty arrays
				// leave the previous value in place.
				for (int i = 0; i < ids.length(); i++) {
					String estado = estados.getString(i);
					if (estado.equals("TRUE")) {

						if (!GlobalVars.idServiciosRegistrados.contains(ids
								.getString(i))) {
							GlobalVars.idServiciosRegistrados.add(ids
									.getString(i));
						}

						estadoRegistro = "TRUE";

					} else {
						estadoRegistro = "FALSE";
					}
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			((MainActivity) context)
					.mensajeEstadoRegistro(context
							.getString(R.string.solicitandoTaxi));
		}

		@Override
		protected void onPostExecute(final String result) {

			Log.w("AdicionarTaxiCS", estadoRegistro);

			// Success publishes the ids and saves them through MainActivity. Unlike the main
			// request, this path does not start tracking.
			if (estadoRegistro.equals("TRUE")) {
				GlobalVars.idsServicios = idsServiciosAGuardar;

				((MainActivity) context).guardarIdServicio();

			} else if (estadoRegistro.equals("FALSE")) {
				((MainActivity) context).mensajeEstadoRegistro(context
						.getString(R.string.sinTaxis));

			} else {
				((MainActivity) context)
						.mensajeEstadoRegistro(context
								.getString(R.string.errorSolicitandoTaxi));
			}
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirCancelarServicio extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {

				String idServicio = params[0];
				JSONObject paramsJson = new JSONObject();
				// One service per task; the observation text is fixed.
				paramsJson.put("SERVICIO_ID", idServicio);
				paramsJson.put("OBSERVACION", "Cancelado por el Usuario");
				Log.w("Servicio Cancelado", idServicio);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "cancelarServicio");
				objSend.put("PARAMS", paramsJson);

				Log.w("envioCancelar", objSend.toString());

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				Log.w("Servicio Cancelado", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");

				// Only a confirmed cancel is counted, and each id is added once. Repeated cancels
				// of the same id therefore do not raise the count compared in onPostExecute.
				if (resultJson.getString("ESTADO").equals("TRUE")) {

					if (!GlobalVars.idsServiciosCancelados.contains(idServicio)) {
						GlobalVars.idsServiciosCancelados.add(idServicio);
					}

				}
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// GlobalVars.banderaLoader keeps overlapping cancel tasks from stacking dialogs: only
			// a task that finds it false shows one. The other tasks still call dismiss, which has
			// no visible effect on a dialog that was never shown.
			if (!GlobalVars.banderaLoader) {
				GlobalVars.banderaLoader = true;
				dialog.setMessage(context
						.getString(R.string.Cancelando_Servicio));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.closeOptionsMenu();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			// Whichever cancel task finishes clears these flags, even while another cancel is
			// still running.
			dialog.dismiss();
			GlobalVars.banderaLoader = false;
			GlobalVars.banderaLoaderinterfaz = false;
			Log.w("Servicio Cancelado", "Ok");

			// The screen changes only when the counts match. With registered ["41","42"], the
			// first confirmed cancel leaves 1 against 2 and shows nothing. The second makes 2
			// against 2, ends tracking and calls inicializarArraysServiciosMultiples. If a cancel
			// fails, the counts stay apart and cancelandoTaxi stays true.
			if (GlobalVars.idsServiciosCancelados.size() == GlobalVars.idServiciosRegistrados
					.size()) {
				GlobalVars.banderaCancelacionServicio = false;

				((MainActivity) context)
						.mensajeEstadoRegistro(context
								.getString(R.string.taxiCancelado));

				((MainActivity) context).finalizaTaxiTracking();
				((MainActivity) context).inicializarArraysServiciosMultiples();
				GlobalVars.cancelandoTaxi = false;
				// whereIs "9" returns to the order panel and "1" re-enables the map buttons; any
				// other value leaves the current screen.
				if (whereIs.equals("9")) {
					((MainActivity) context).volverAlPanelPedirTaxi();
				}

				if (whereIs.equals("1")) {
					((MainActivity) context).habilitarBotonesMapa();
				}

			}
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirVerificarServicioTrackingTaxi extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			try {

				// Array idServicio
				
				JSONArray idServicios = new JSONArray();
				// Every registered id is sent in one array. With no registered services the array
				// is empty, and the reply's RESULTADO decides the outcome below.
				for (int i = 0; i < GlobalVars.idServiciosRegistrados.size(); i++) {
					idServicios.put(GlobalVars.idServiciosRegistrados.get(i));
				}

				Log.w("Track Ta Se Reg", GlobalVars.idServiciosRegistrados.toString());
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDSERVICIOS", idServicios);
				Log.w("TrackingVerificar", "Consultados:" + GlobalVars.idServiciosRegistrados.toString());
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "trackingTaxiServiciosMultiples");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				JSONArray resultadoServ = (JSONArray) resultJson.get("RESULTADO");
				Log.w("RecibidoTrackingTaxi", objJson.toString());
				// Array tipo lista
				Log.w("TrackingTaxi", String.valueOf(resultadoServ.length()));
				// Here estadoRegistro means the reply listed at least one service; it does not
				// mean any service was accepted.
				if (resultadoServ.length() > 0) {
					estadoRegistro = "TRUE";
				} else {
					estadoRegistro = "FALSE";
				}
				for (int i = 0; i < resultadoServ.length(); i++) {
					JSONObject servicio = (JSONObject) resultadoServ.get(i);
					Log.w("TrackingTaxi", servicio.getString("IDSERVICIO"));
					// An entry is handled only when its ESTADO is "TRUE", and then by its
					// ESTADOSERVICIO. This task recognises ACEPTADO, INICIADO and NOASIGNADO and
					// ignores other values.
					if (servicio.getString("ESTADO").equals("TRUE")
							&& servicio.getString("ESTADOSERVICIO").equals(
									"ACEPTADO")) {
						// A first acceptance builds a ConductorAsignado from the entry and records
						// the id. Later replies for an accepted id only refresh the driver's
						// latitude and longitude on the matching entry.
						if (!GlobalVars.idsServiciosAceptados.contains(servicio
								.getString("IDSERVICIO"))) {
							Log.w("Tracking A",
									"Servicios Aceptado:"
											+ servicio.getString("IDSERVICIO"));
							ConductorAsignado conductor = new ConductorAsignado();
							conductor.setConductorTaxiId(servicio
									.getString("CONDUCTORESTAXISID"));
							conductor.setIdServicioAsignado(servicio
									.getString("IDSERVICIO"));
							conductor.setLateral(servicio.getString("LATERAL"));
							conductor.setLatitudConductor(servicio
									.getString("LATITUD"));
							conductor.setLongitudConductor(servicio
									.getString("LONGITUD"));
							conductor.setNombreConductor(servicio
									.getString("NOMBRECOMPLETO"));
							conductor.setTelefonoConductor(servicio
									.getString("NUMEROTELEFONO"));
							conductor.setUrlFotoConductor(servicio
									.getString("URLFOTO"));
							conductor.setPlaca(servicio.getString("PLACA"));
							GlobalVars.conductorServicioAsignado.add(conductor);
							GlobalVars.idsServiciosAceptados.add(servicio
									.getString("IDSERVICIO"));

						} else {
							for (int j = 0; j < GlobalVars.conductorServicioAsignado
									.size(); j++) {
								if (GlobalVars.conductorServicioAsignado.get(j)
										.getIdServicioAsignado()
										.equals(servicio
												.getString("IDSERVICIO"))) {
									Log.w("Tracking A",
											"Actualizando Servicio:"
													+ GlobalVars.conductorServicioAsignado
															.get(j)
															.getIdServicioAsignado());
									GlobalVars.conductorServicioAsignado
											.get(j)
											.setLatitudConductor(
													servicio.getString("LATITUD"));
									GlobalVars.conductorServicioAsignado
											.get(j)
											.setLongitudConductor(
													servicio.getString("LONGITUD"));
								}
							}
						}
						
					} else if (servicio.getString("ESTADO").equals("TRUE")
							&& servicio.getString("ESTADOSERVICIO").equals(
									"INICIADO")) {

						// The arrival alarm is raised once per service, the first time it is
						// reported as started.
						if (!GlobalVars.idsServiciosIniciados.contains(servicio
								.getString("IDSERVICIO"))) {

							Log.w("Servicios Iniciados", "Ok");
							GlobalVars.idsServiciosIniciados.add(servicio
									.getString("IDSERVICIO"));
							GlobalVars.alarmaNotificarLlegada = true;
						}
					} else if (servicio.getString("ESTADO").equals("TRUE")
							&& servicio.getString("ESTADOSERVICIO").equals(
									"NOASIGNADO")) {
						// Each unassigned id is handled once. An empty LATERAL_RADIO gives the
						// generic radio notice; otherwise the lateral is stored in GlobalVars,
						// where onPostExecute reads it to choose its message.
						if (!GlobalVars.idsServiciosNoAsignados
								.contains(servicio.getString("IDSERVICIO"))) {

							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							if(servicio.getString("LATERAL_RADIO").equals("")){
								((MainActivity) context).mensajeEstadoRegistro("Vía GPS no existen vehiculos disponibles, se asignará uno por RADIO");
							}
							else{
								GlobalVars.lateralRadioAsignado = servicio.getString("LATERAL_RADIO");
								((MainActivity) context).mensajeEstadoRegistro("Se asigno por radio, el vehiculo: " + servicio.getString("LATERAL_RADIO"));
							}
						}
					}
				}
				// Any driver in the global list, including ones from earlier polls, gives
				// ACEPTADO. Otherwise NOASIGNADO needs every registered id to be unassigned; with
				// 2 registered and 1 unassigned the state is PENDIENTE.
				if (!GlobalVars.conductorServicioAsignado.isEmpty()) {
					GlobalVars.estadoTrackingTaxi = "ACEPTADO";
				} else {
					if(GlobalVars.idsServiciosNoAsignados.size() == GlobalVars.idServiciosRegistrados.size()){
						GlobalVars.estadoTrackingTaxi = "NOASIGNADO";
					}
					else{
						GlobalVars.estadoTrackingTaxi = "PENDIENTE";	
					}
				}
				Log.w("TrackingVerificar", "Servicios Aceptados:" + GlobalVars.idsServiciosAceptados.toString());
				Log.w("TrackingVerificar", "Estado Tracking es:" + GlobalVars.estadoTrackingTaxi);
				Log.w("TrackingVerificar",
						"Conductores Agregados:"
								+ GlobalVars.conductorServicioAsignado.size());
				Log.w("TrackingVerificar", "estadoRegistro:" + estadoRegistro);
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared before any branch, so the flag drops even when the request failed.
			GlobalVars.trackingRespuestaPendiente = false;

			// A failed request or an empty RESULTADO leads to borrarIdServicio. This task sets
			// only ACEPTADO, PENDIENTE and NOASIGNADO, so the last branch handles any other value
			// already in the global, and it shows the cancelled message only for CANCELADO.
			if (estadoRegistro.equals("TRUE")) {

				// ACEPTADO shows the tracking message, starts the tracking service and disables
				// the map buttons. PENDIENTE opens the waiting panel from the main view and also
				// starts the service.
				if (GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")) {
					((MainActivity) context).trackingTaxiMensaje();
					((MainActivity) context).taxiTrackingService();
					((MainActivity) context).desactivarBotonesMapa();
				} else if (GlobalVars.estadoTrackingTaxi.equals("PENDIENTE")) {
					((MainActivity) context)
							.irAPanelEspera(R.id.vistaPrincipal);
					((MainActivity) context).taxiTrackingService();
				}
				else if(GlobalVars.estadoTrackingTaxi.equals("NOASIGNADO")){
					// With an empty lateral, the ids are kept and the user is only informed. With
					// a lateral, borrarIdServicio runs before the lateral is announced.
					if(GlobalVars.lateralRadioAsignado.equals("")){
						((MainActivity) context).mensajeEstadoRegistro("No se tienen vehiculos en la zona, se asignará uno por Radio");
					}
					else{
						((MainActivity) context).borrarIdServicio();
						((MainActivity) context).mensajeEstadoRegistro("Servicio asignado por radio lateral: " + GlobalVars.lateralRadioAsignado);
					}
				}
				else {//Estado de respuesta CANCELADO
					((MainActivity) context).borrarIdServicio();
					if(GlobalVars.estadoTrackingTaxi.equals("CANCELADO"))
						((MainActivity) context).mensajeEstadoRegistro(context
							.getString(R.string.taxiCancelado));
				}
				
			} else {
				//Error
				((MainActivity) context).borrarIdServicio();
			}
			
		}

	}
	
	// ----------------------------------------------------------------------------------------
	public class ConsumirCancelarServicioInfoWindow extends
			AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {
				JSONObject paramsJson = new JSONObject();
				// The id comes from the global set before cancelarServicio was called. The
				// observation text differs from the one ConsumirCancelarServicio sends.
				paramsJson.put("SERVICIO_ID", GlobalVars.idServicioACancelar);
				paramsJson.put("OBSERVACION", "Cancelado por el Usuario Android");
				Log.w("Servicio Cancelado", GlobalVars.idServicioACancelar);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "cancelarServicio");
				objSend.put("PARAMS", paramsJson);

				Log.w("envioCancelarInfoWindow", objSend.toString());

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				Log.w("Servicio Cancelado", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// Only ESTADO is kept; MENSAJE is not read.
				estadoCancelado = resultJson.getString("ESTADO");

			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			GlobalVars.banderaLoaderinterfaz = true;
			dialog.setMessage(context
					.getString(R.string.Cancelando_Servicio));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;
			GlobalVars.banderaCancelacionServicio = false;
			Log.w("Cancelar Servicio", estadoCancelado);
			// eliminarServicio receives the id before it is blanked below. Only after that call is
			// the registered list checked, and when it is empty finalizarServicios runs.
			if (estadoCancelado.equals("TRUE")) {

				Log.w("Cancelar Servicio", "Estado True");
				((MainActivity) context).eliminarServicio(GlobalVars.idServicioACancelar);
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.taxiCancelado));
				GlobalVars.idServicioACancelar = "";
				if(GlobalVars.idServiciosRegistrados.isEmpty()){
					Log.w("Cancelar Servicio", "Estado True-Ultimo Servicio");
					((MainActivity) context).finalizarServicios();
				}

			} else {
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorCancelandoTaxi));
			}

			GlobalVars.banderaCancelacionServicio = false;
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirTrackingTaxi extends AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			try {

				// Array idServicio
				JSONArray idServicios = new JSONArray();
				// Sends the same request as ConsumirVerificarServicioTrackingTaxi. The difference
				// lies in how the reply is handled and in reporting through TaxiTrackingService.
				for (int i = 0; i < GlobalVars.idServiciosRegistrados.size(); i++) {
					idServicios.put(GlobalVars.idServiciosRegistrados.get(i));
				}

				Log.w("Tra Ser Reg", GlobalVars.idServiciosRegistrados.toString());
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDSERVICIOS", idServicios);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "trackingTaxiServiciosMultiples");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				Log.w("EnviadoTrackingTaxi", objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity().getContent());
				Log.w("Response tracking taxi",result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				JSONArray resultadoServ = (JSONArray) resultJson.get("RESULTADO");
				Log.w("RecibidoTrackingTaxi", objJson.toString());
				// Array tipo lista
				Log.w("TrackingTaxi", String.valueOf(resultadoServ.length()));
				// Unlike the verification task, this loop also handles CANCELADO, FINALIZADO and
				// RADIO, and it forwards driver messages.
				for (int i = 0; i < resultadoServ.length(); i++) {
					JSONObject servicio = (JSONObject) resultadoServ.get(i);
					Log.w("TrackingTaxi", servicio.getString("IDSERVICIO"));
					if (servicio.getString("ESTADO").equals("TRUE")
							&& servicio.getString("ESTADOSERVICIO").equals(
									"ACEPTADO")) {
						if (!GlobalVars.idsServiciosAceptados.contains(servicio
								.getString("IDSERVICIO"))) {
							Log.w("Tracking A",
									"Servicios Aceptado:"
											+ servicio.getString("IDSERVICIO"));
							ConductorAsignado conductor = new ConductorAsignado();
							conductor.setConductorTaxiId(servicio
									.getString("CONDUCTORESTAXISID"));
							conductor.setIdServicioAsignado(servicio
									.getString("IDSERVICIO"));
							conductor.setLateral(servicio.getString("LATERAL"));
							conductor.setLatitudConductor(servicio
									.getString("LATITUD"));
							conductor.setLongitudConductor(servicio
									.getString("LONGITUD"));
							conductor.setNombreConductor(servicio
									.getString("NOMBRECOMPLETO"));
							conductor.setTelefonoConductor(servicio
									.getString("NUMEROTELEFONO"));
							conductor.setUrlFotoConductor(servicio
									.getString("URLFOTO"));
							conductor.setPlaca(servicio.getString("PLACA"));
							GlobalVars.conductorServicioAsignado.add(conductor);
							GlobalVars.idsServiciosAceptados.add(servicio
									.getString("IDSERVICIO"));

						} else {
							for (int j = 0; j < GlobalVars.conductorServicioAsignado
									.size(); j++) {
								if (GlobalVars.conductorServicioAsignado.get(j)
										.getIdServicioAsignado()
										.equals(servicio
												.getString("IDSERVICIO"))) {
									Log.w("Tracking A",
											"Actualizando Servicio:"
													+ GlobalVars.conductorServicioAsignado
															.get(j)
															.getIdServicioAsignado());
									GlobalVars.conductorServicioAsignado
											.get(j)
											.setLatitudConductor(
													servicio.getString("LATITUD"));
									GlobalVars.conductorServicioAsignado
											.get(j)
											.setLongitudConductor(
													servicio.getString("LONGITUD"));
								}
							}
						}
						// Any MENSAJETAXISTA other than the text VACIO is passed on, with the
						// lateral, on every poll that carries it; nothing here records that it was
						// already shown.
						if(!servicio.getString("MENSAJETAXISTA").equals("VACIO")){
							Log.w("Mensaje", "Mensaje Disponible");
							((TaxiTrackingService) context).mensajeTaxista(servicio.getString("LATERAL"), servicio.getString("MENSAJETAXISTA"));
						}
					} 
					else if (servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("INICIADO")) {
						if (!GlobalVars.idsServiciosIniciados.contains(servicio.getString("IDSERVICIO"))) {
							Log.w("Servicios Iniciados", "Ok");
							GlobalVars.idsServiciosIniciados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaNotificarLlegada = true;
						}
					} 
					else if (servicio.getString("ESTADO").equals("TRUE")&& servicio.getString("ESTADOSERVICIO").equals("NOASIGNADO")) {
						// NOASIGNADO, CANCELADO, FINALIZADO and radio-assigned services all go
						// into idsServiciosNoAsignados and raise alarmaServicioNoAsignado, each id
						// only the first time.
						if (!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))) {
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
						}
					}
					else if (servicio.getString("ESTADO").equals("TRUE")&& (servicio.getString("ESTADOSERVICIO").equals("CANCELADO") || servicio.getString("ESTADOSERVICIO").equals("FINALIZADO"))) {
						if (!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))) {
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
						}
					}
					else if (!servicio.getString("LATERAL_RADIO").equals("") && servicio.getString("ESTADO").equals("TRUE")&& servicio.getString("ESTADOSERVICIO").equals("RADIO")) {
						// Reached only when LATERAL_RADIO is not empty and the state is RADIO. The
						// user message goes out once per id because it sits inside the
						// not-yet-listed check.
						if (!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))) {
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
							((TaxiTrackingService) context).mensajeTaxista("Lateral "
									+ servicio.getString("LATERAL_RADIO"), " No se encontrarón vehiculos en la zona, se asigno un vehculo mediante radio, este servicio no cuenta con seguimiento GPS. Gracias");
						}
					}
				}
				// Only ACEPTADO or PENDIENTE are set here. The NOASIGNADO test in onPostExecute
				// can therefore match only a value another task left, when this request failed
				// before this point.
				if (!GlobalVars.conductorServicioAsignado.isEmpty()) {
					GlobalVars.estadoTrackingTaxi = "ACEPTADO";
				} else {
					GlobalVars.estadoTrackingTaxi = "PENDIENTE";
				}
				Log.w("Tracking A", "Servicios Aceptados:" + GlobalVars.idsServiciosAceptados.toString());
				Log.w("Tracking A", "Estado Tracking es:" + GlobalVars.estadoTrackingTaxi);
				Log.w("Tracking A", "Conductores Agregados:" + GlobalVars.conductorServicioAsignado.size());
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(final String result) {
			Log.w("estadoTrackingTaxi", GlobalVars.estadoTrackingTaxi);
			GlobalVars.trackingRespuestaPendiente = false;
			// Runs while any driver is assigned or either alarm is set; this class never clears
			// the alarms. The message is skipped while cancelandoTaxi is true.
			if (GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")
					|| GlobalVars.alarmaNotificarLlegada
					|| GlobalVars.alarmaServicioNoAsignado) {

				if (!GlobalVars.cancelandoTaxi) {
					((TaxiTrackingService) context).nuevoEstadoTrackingMensaje();
				}
			}

			// Not guarded by cancelandoTaxi, unlike the check above.
			if (GlobalVars.estadoTrackingTaxi.equals("NOASIGNADO")) {
				((TaxiTrackingService) context).nuevoEstadoTrackingMensaje();
			}

			// Called on every poll while fewer services are accepted than registered. With 2
			// registered and 1 accepted it runs; with 2 and 2 it does not.
			if (GlobalVars.idServiciosRegistrados.size() > GlobalVars.idsServiciosAceptados.size()) {
				((TaxiTrackingService) context).mensajeTrackingTaxi();
			}
		}

	}
	
	// ----------------------------------------------------------------------------------------
	public class ConsumirDatosCliente extends AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {

				String idCliente = params[0];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCLIENTE", idCliente);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "datosCliente");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				Log.w("Info Client", objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// RESULTADO is read before ESTADO, so a reply without it throws before
				// estadoRegistro is updated, and the callback logs the previous value.
				JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
				Log.w("Info Client Response", result.toString());
				estadoRegistro = resultJson.getString("ESTADO");

				// The five user globals are replaced one after another only on "TRUE". A missing
				// key throws partway through and leaves the earlier ones already replaced.
				if (estadoRegistro.equals("TRUE")) {

					//Asignación de variables
					GlobalVars.idUsuario = resultadoJson.getString("ID");
					GlobalVars.correoUsuario = resultadoJson.getString("CORREO");
					GlobalVars.nombreUsuario = resultadoJson.getString("NOMBRECOMPLETO");
					GlobalVars.direccionUsuario = resultadoJson.getString("DIRECCION");
					GlobalVars.numeroTelefono = resultadoJson.getString("NUMEROTELEFONO");
				}
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final String result) {
			Log.w("EstadoDatosCliente",estadoRegistro);
			
		}

	}

	// ----------------------------------------------------------------------------------------
	public class ConsumirListarFavoritos extends AsyncTask<String, Void, String> {

		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto
			try {

				String idCliente = params[0];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCLIENTE", idCliente);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "listarFavoritosPorCliente");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				JSONObject objJson = new JSONObject(result.toString());
				
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");

				// Six parallel arrays are read by the same index. The key spellings, such as
				// DIRECCIONS, must match the server exactly or getJSONArray throws.
				JSONArray ids = resultadoJson.getJSONArray("IDS");
				JSONArray nombres = resultadoJson.getJSONArray("NOMBRES");
				JSONArray direcciones = resultadoJson.getJSONArray("DIRECCIONS");
				JSONArray latitudes = resultadoJson.getJSONArray("LATITUDS");
				JSONArray longitudes = resultadoJson.getJSONArray("LONGITUDS");
				JSONArray referencias = resultadoJson.getJSONArray("REFERENCIAS");
				// ESTADO is read after the arrays, so a reply missing any array leaves
				// estadoRegistro at its previous value.
				estadoRegistro = resultJson.getString("ESTADO");
				mensajeServicio = resultJson.getString("MENSAJE");	
				

				if (estadoRegistro.equals("TRUE")) {
					// The list is cleared only for a confirmed reply. If an array is shorter than
					// IDS, getString throws midway and the list keeps the entries built so far.
					GlobalVars.listaFavoritos.clear();
					for (int i = 0; i < ids.length(); i++) {
						
						Favorito favorito = new Favorito(ids.getString(i),nombres.getString(i), direcciones.getString(i), 
								latitudes.getString(i), longitudes.getString(i), referencias.getString(i));
						// The list was emptied above, so each call shows the server's set once.
						GlobalVars.listaFavoritos.add(favorito);
						

					}

				}
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.Cargando_Favoritos));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;
			// The favorites table is redrawn only for "TRUE". This task does not reset
			// estadoRegistro, so a request that fails before ESTADO is read follows whatever value
			// was left there.
			if (estadoRegistro.equals("TRUE")) {
				((MainActivity) context).setTablaFavoritosPanelFavoritos();
			} else {
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorFavoritos));
			}
			Log.w("EstadoConsultaFavoritos",estadoRegistro);
		}

	}

	// ----------------------------------------------------------------------------------------

	public class ConsumirDescargarFotoConductor extends
			AsyncTask<Object, Void, String> {

		/**
		 * Naming this field URL hides the java.net.URL type inside the class, which is why
		 * doInBackground writes java.net.URL in full.
		 */
		String URL;
		Bitmap bitmap;
		ImageView imageView;
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(Object... params) {
			String urlIm = (String) params[0];
			try {
				Log.w("setFotoTaxista", urlIm);
				URL = urlIm;
				// The URL content is cast to InputStream. BitmapFactory.decodeStream returns null
				// for data it cannot decode, and that null is then stored as the photo.
				InputStream foto = (InputStream) new java.net.URL(urlIm).getContent();
				bitmap = BitmapFactory.decodeStream(foto);
				foto.close();
			} catch (MalformedURLException e) {
				Log.w("Exception", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("Exception", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("Exception", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final String result) {

			// Every assigned driver whose photo URL equals the requested one gets the bitmap, so
			// drivers sharing a URL share the image. If none matches, the image is dropped. A
			// failed download still assigns null to the matches.
			for (int i = 0; i < GlobalVars.conductorServicioAsignado.size(); i++) {

				String urlConductorAsignado = GlobalVars.conductorServicioAsignado
						.get(i).getUrlFotoConductor();

				if (urlConductorAsignado.equals(URL)) {
					GlobalVars.conductorServicioAsignado.get(i).setFotoConductor(bitmap);
					Log.w("setFotoTaxista",GlobalVars.conductorServicioAsignado.get(i).getIdServicioAsignado());
				}
			}

		}

	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	public class ConsumirRecuperarContrasena extends AsyncTask<String, Void, String> {
		
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			// Parametros tipo objeto

			try {

				String correo = params[0];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", correo);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "recuperarContrasenaUsuario");
				objSend.put("PARAMS", paramsJson);

				// entity pasa los parametros
				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// inicia la peticion ws
				HttpResponse response = httpClient.execute(httpPost);
				// respuesta del WS
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// Only this task writes estadoServicio. On the first call, its onPostExecute can
				// therefore tell a parsed "FALSE" from a request that never produced a reply.
				estadoServicio = resultJson.getString("ESTADO");
				mensajeServicio = resultJson.getString("MENSAJE");

			} catch (ClientProtocolException e) {
				Log.w("ExceptionObtDireccion", e.toString());
				// Cuando hay un error en el protocolo de la conexion
			} catch (IOException e) {
				Log.w("ExceptionObtDireccion", e.toString());
				// cuando hay un error al enviar o recibir datos
			} catch (Exception e) {
				// cualquier otra excepcion
				Log.w("ExceptionObtDireccion", e.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.Enviando));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			
			// "TRUE" closes the recovery popup and confirms; "FALSE" picks a message from MENSAJE.
			// Any other value, such as the initial empty string after a failed first request, is
			// shown as no connection. The send button is re-enabled in every case.
			if (estadoServicio.equals("TRUE")) {
				((MainActivity) context).removerPop(R.id.vistaPopEnvioRecuperarContrasena, "3");
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.recuperarContrasenaMensaje));
			} else if (estadoServicio.equals("FALSE")){
				// Only the exact not-found text gets its own message; "Error2" and every other
				// MENSAJE show errorMensaje.
				if(mensajeServicio.equals("No se ha encontrado el correo especificado.")){
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.correoNoRegistrado));	
				} else if (mensajeServicio.equals("Error2")){
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorMensaje));	
				} else {
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorMensaje));
				}
			} else {
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			}
			((MainActivity) context).cambiarEstadoBoton(R.id.btnEnviarPopRecuperarContrasena, true);
			
		}
		
	}
}
