// Stand-in for the taxi server that the app talks to, which can't be had here. It answers the
// client's calls (POST of the form field data=<JSON> to the urlServidorDedicado path) and serves
// the drivers' photos, keeping its state in memory. The drivers come from
// stubs/servidor/conductores.json; files are read relative to the project root.
package com.dranefen.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorTaxi {
	private static final String RAIZ = "stubs/servidor/";
	private static final String[] FAVORITOS = { "IDS", "NOMBRES", "DIRECCIONS", "LATITUDS", "LONGITUDS", "REFERENCIAS" };
	private static ServidorTaxi instancia;

	public final Map<String, JSONObject> clientes = new ConcurrentHashMap<>();
	public final Map<String, Servicio> servicios = Collections.synchronizedMap(new LinkedHashMap<>());
	public final List<JSONObject> codigosApp = new CopyOnWriteArrayList<>();
	public final List<JSONObject> mensajes = new CopyOnWriteArrayList<>();
	/** While set, the server is down: every request gets an empty 503 reply. */
	public volatile boolean caido;
	private final List<JSONObject> conductores = new ArrayList<>();
	private final String url, urlFotos;
	private final Random azar = new SecureRandom();
	private int ultimoCliente, ultimoServicio;

	public static class Servicio {
		public String id, idCliente, direccion, referencia, caracteristicas, observacion, estado, lateralRadio = "";
		public double latitud, longitud;
		public JSONObject conductor;
		public boolean bono;
	}

	private ServidorTaxi(String url, String urlFotos) throws IOException {
		this.url = url;
		this.urlFotos = urlFotos;
		try {
			JSONArray lista = new JSONArray(Files.readString(Path.of(RAIZ + "conductores.json")));
			for (int i = 0; i < lista.length(); i++) conductores.add(lista.getJSONObject(i));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static synchronized ServidorTaxi iniciar() throws IOException {
		if (instancia != null) return instancia;
		String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
		Matcher m = Pattern.compile("name=\"urlServidorDedicado\"[^>]*>([^<]+)<").matcher(strings);
		if (!m.find()) throw new IOException("No hay urlServidorDedicado en strings.xml");
		URI uri = URI.create(m.group(1).trim());
		int puerto = uri.getPort() < 0 ? 80 : uri.getPort();
		ServidorTaxi servidor = new ServidorTaxi(uri.toString(), "http://" + uri.getHost() + ":" + puerto + "/fotos/");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		http.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), servidor::atenderServicio);
		http.createContext("/fotos/", servidor::atenderFoto);
		http.setExecutor(Executors.newFixedThreadPool(2, r -> {
			Thread hilo = new Thread(r, "servidor-taxi");
			hilo.setDaemon(true);
			return hilo;
		}));
		http.start();
		return instancia = servidor;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("ServidorTaxi atendiendo en " + iniciar().url);
	}

	private void atenderServicio(HttpExchange ex) throws IOException {
		if (caido) {
			enviar(ex, 503, "text/plain", new byte[0]);
			return;
		}
		int codigo = 200;
		String cuerpo;
		try {
			// The client's StringEntity sends ISO-8859-1; only the values it URL-encodes itself
			// come back to UTF-8 through the decoding below.
			String data = null;
			for (String campo : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
				if (campo.startsWith("data=")) data = URLDecoder.decode(campo.substring(5), StandardCharsets.UTF_8);
			JSONObject peticion = new JSONObject(data);
			JSONObject params = peticion.optJSONObject("PARAMS");
			cuerpo = new JSONObject().put("RESULT", responder(peticion.getString("METHOD"),
					params == null ? new JSONObject() : params)).toString();
		} catch (Exception e) {
			codigo = 400;
			cuerpo = "{\"ERROR\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		enviar(ex, codigo, "application/json; charset=UTF-8", cuerpo.getBytes(StandardCharsets.UTF_8));
	}

	private void atenderFoto(HttpExchange ex) throws IOException {
		String nombre = ex.getRequestURI().getPath().substring("/fotos/".length());
		Path foto = Path.of(RAIZ + "fotos", nombre);
		if (!nombre.matches("[\\w.-]+") || !Files.isRegularFile(foto)) {
			enviar(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Not image/png: on the JVM (where the app runs under Robolectric) URL.getContent() turns
		// image/png into an AWT ImageProducer, while the client casts the result to InputStream.
		enviar(ex, 200, "application/octet-stream", Files.readAllBytes(foto));
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream salida = ex.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	public synchronized JSONObject responder(String metodo, JSONObject params) {
		System.out.println("METHOD " + metodo);
		try {
			JSONObject respuesta = despachar(metodo, params);
			System.out.println("RESULT " + respuesta);
			return respuesta;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject despachar(String metodo, JSONObject p) throws JSONException {
		switch (metodo) {
		case "insertarCliente": return insertarCliente(p);
		case "loginCliente": return loginCliente(p);
		case "recuperarContrasenaUsuario":
			return porCorreo(p.optString("CORREO")) != null ? estado("TRUE", "Se ha enviado la contrasena a su correo.")
					: estado("FALSE", "No se ha encontrado el correo especificado.");
		case "actualizarCliente": {
			JSONObject c = clientes.get(p.optString("ID"));
			if (c == null) return estado("FALSE", "El cliente no existe.");
			c.put("NOMBRECOMPLETO", p.optString("NOMBRECOMPLETO")).put("NUMEROTELEFONO", p.optString("NUMEROTELEFONO"));
			return estado("TRUE", "Cliente actualizado.");
		}
		case "datosCliente": {
			JSONObject c = clientes.get(p.optString("IDCLIENTE"));
			return c == null ? estado("FALSE", "El cliente no existe.").put("RESULTADO", new JSONObject())
					: estado("TRUE", "Datos del cliente.").put("RESULTADO",
							copia(c, "ID", "CORREO", "NOMBRECOMPLETO", "DIRECCION", "NUMEROTELEFONO"));
		}
		case "registrarCodigoApp":
			codigosApp.add(p);
			return estado("TRUE", "Codigo registrado.");
		case "registrarServiciosMultiplesAndroidCaracteristicas":
		case "registrarServiciosMultiplesAndroid": return registrarServicios(p);
		case "trackingTaxiServiciosMultiples": return tracking(p);
		case "cancelarServicio": {
			Servicio s = servicios.get(p.optString("SERVICIO_ID"));
			if (s == null) return estado("FALSE", "El servicio no existe.");
			s.estado = "CANCELADO";
			s.observacion = p.optString("OBSERVACION");
			return estado("TRUE", "Servicio cancelado.");
		}
		case "insertarMensajes":
			if (!clientes.containsKey(p.optString("IDCLIENTE"))) return estado("FALSE", "El cliente no existe.");
			mensajes.add(p.put("ENTREGADO", false));
			return estado("TRUE", "Mensaje registrado.");
		case "listarFavoritosPorCliente": return favoritos(p.optString("IDCLIENTE"));
		default: return estado("FALSE", "Metodo desconocido: " + metodo);
		}
	}

	private JSONObject insertarCliente(JSONObject p) throws JSONException {
		if (porCorreo(p.optString("CORREO")) != null) return estado("FALSE", "CorreoYaRegistrado.");
		String id = String.valueOf(++ultimoCliente), codigo = codigoPromocional();
		JSONObject c = new JSONObject().put("ID", id).put("CORREO", p.optString("CORREO")).put("PASS", p.optString("PASS"))
				.put("NOMBRECOMPLETO", p.optString("NOMBRECOMPLETO")).put("NUMEROTELEFONO", p.optString("NUMEROTELEFONO"))
				.put("DIRECCION", p.optString("DIRECCION")).put("NUMERODOCUMENTO", "")
				.put("FECHAREGISTRO", LocalDate.now().toString()).put("ACTIVOS", "1")
				.put("LATITUD", p.optString("LATITUD")).put("LONGITUD", p.optString("LONGITUD"))
				.put("PROMOCIONAL_CODE", codigo).put("BONOUSADO", false).put("INGRESOS", 0);
		clientes.put(id, c);
		return estado("TRUE", "Cliente registrado.").put("PROMOCIONAL_CODE", codigo);
	}

	private JSONObject loginCliente(JSONObject p) throws JSONException {
		JSONObject c = porCorreo(p.optString("CORREO"));
		if (c == null || !c.optString("PASS").equals(p.optString("PASS")))
			return estado("FALSE", "Correo o contrasena incorrectos.");
		int ingresos = c.optInt("INGRESOS");
		c.put("INGRESOS", ingresos + 1);
		return estado("TRUE", ingresos == 0 ? "LoginCorrecto2" : "LoginCorrecto1").put("RESULTADO", copia(c, "ID", "CORREO",
				"NUMEROTELEFONO", "NOMBRECOMPLETO", "NUMERODOCUMENTO", "DIRECCION", "FECHAREGISTRO", "ACTIVOS", "LATITUD", "LONGITUD"));
	}

	private JSONObject registrarServicios(JSONObject p) throws JSONException {
		JSONArray ids = new JSONArray(), estados = new JSONArray();
		JSONObject resultado = new JSONObject().put("IDS", ids).put("ESTADO", estados);
		JSONObject c = clientes.get(p.optString("CLIENTEID"));
		if (c == null) return estado("FALSE", "El cliente no esta registrado.").put("RESULTADO", resultado);
		String bono = p.optString("BONO");
		boolean conBono = !bono.isEmpty() && bono.equals(c.optString("PROMOCIONAL_CODE")) && !c.optBoolean("BONOUSADO");
		if (conBono) c.put("BONOUSADO", true);
		for (int i = 0, n = p.optInt("CANTIDADES", 1); i < n; i++) {
			Servicio s = new Servicio();
			s.id = String.valueOf(++ultimoServicio);
			s.idCliente = c.optString("ID");
			s.direccion = p.optString("DIRECCION");
			s.referencia = p.optString("REFERENCIA");
			s.caracteristicas = p.optString("CARACTERISTICAS");
			s.latitud = p.optDouble("LATITUD", 0);
			s.longitud = p.optDouble("LONGITUD", 0);
			long pendientes = lista().stream().filter(o -> "PENDIENTE".equals(o.estado)).count();
			s.estado = libres().size() > pendientes ? "PENDIENTE" : "NOASIGNADO";
			s.bono = conBono && i == 0;
			if (s.bono) System.out.println("BONO " + bono + " aplicado al servicio " + s.id);
			servicios.put(s.id, s);
			ids.put(s.id);
			estados.put(s.estado.equals("PENDIENTE") ? "TRUE" : "FALSE");
		}
		return estado("TRUE", "Servicios registrados.").put("RESULTADO", resultado);
	}

	private JSONObject tracking(JSONObject p) throws JSONException {
		JSONArray ids = p.optJSONArray("IDSERVICIOS"), resultado = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			Servicio s = servicios.get(ids.optString(i));
			JSONObject e = new JSONObject().put("IDSERVICIO", ids.optString(i));
			resultado.put(e);
			if (s == null) {
				e.put("ESTADO", "FALSE").put("ESTADOSERVICIO", "").put("LATERAL_RADIO", "");
				continue;
			}
			if ("PENDIENTE".equals(s.estado)) {
				s.conductor = masCercano(s);
				s.estado = s.conductor == null ? "NOASIGNADO" : "ACEPTADO";
			}
			e.put("ESTADO", "TRUE").put("ESTADOSERVICIO", s.estado).put("LATERAL_RADIO", s.lateralRadio);
			JSONObject c = s.conductor;
			if (c == null) continue;
			for (String k : new String[] { "NOMBRECOMPLETO", "NUMEROTELEFONO", "PLACA", "LATERAL", "LATITUD", "LONGITUD" })
				e.put(k, c.opt(k));
			e.put("CONDUCTORESTAXISID", c.opt("ID")).put("URLFOTO", urlFotos + c.optString("FOTO"))
					.put("MENSAJETAXISTA", mensajeTaxista(s));
		}
		return new JSONObject().put("ESTADO", "TRUE").put("RESULTADO", resultado);
	}

	// The oldest undelivered message from the service's driver to its client, handed over once.
	private String mensajeTaxista(Servicio s) throws JSONException {
		for (JSONObject m : mensajes)
			if (!m.optBoolean("ENTREGADO") && m.optString("DESTINATARIO").equals("CLIENTE")
					&& m.optString("IDCONDUCTOR").equals(s.conductor.optString("ID"))
					&& m.optString("IDCLIENTE").equals(s.idCliente)) {
				m.put("ENTREGADO", true);
				return m.optString("MENSAJE");
			}
		return "VACIO";
	}

	private JSONObject favoritos(String idCliente) throws JSONException {
		JSONObject resultado = new JSONObject();
		for (String k : FAVORITOS) resultado.put(k, new JSONArray());
		if (!clientes.containsKey(idCliente)) return estado("FALSE", "El cliente no existe.").put("RESULTADO", resultado);
		Set<String> vistas = new HashSet<>();
		for (Servicio s : lista())
			if (idCliente.equals(s.idCliente) && vistas.add(s.direccion)) {
				String[] valores = { s.id, s.direccion, s.direccion, String.valueOf(s.latitud), String.valueOf(s.longitud), s.referencia };
				for (int i = 0; i < FAVORITOS.length; i++) resultado.getJSONArray(FAVORITOS[i]).put(valores[i]);
			}
		return estado("TRUE", "Favoritos del cliente.").put("RESULTADO", resultado);
	}

	// Drivers with no service under way (one neither cancelled nor finished).
	private List<JSONObject> libres() {
		List<JSONObject> libres = new ArrayList<>(conductores);
		for (Servicio s : lista())
			if (s.conductor != null && !"CANCELADO".equals(s.estado) && !"FINALIZADO".equals(s.estado))
				libres.removeIf(c -> c.optString("ID").equals(s.conductor.optString("ID")));
		return libres;
	}

	private JSONObject masCercano(Servicio s) {
		JSONObject mejor = null;
		double menor = 0;
		for (JSONObject c : libres()) {
			double d = Math.hypot(c.optDouble("LATITUD") - s.latitud, c.optDouble("LONGITUD") - s.longitud);
			if (mejor == null || d < menor) {
				mejor = c;
				menor = d;
			}
		}
		return mejor;
	}

	private List<Servicio> lista() {
		return List.copyOf(servicios.values());
	}

	private JSONObject porCorreo(String correo) {
		return clientes.values().stream().filter(c -> c.optString("CORREO").equals(correo)).findFirst().orElse(null);
	}

	private String codigoPromocional() {
		String letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder codigo = new StringBuilder();
		for (int i = 0; i < 6; i++) codigo.append(letras.charAt(azar.nextInt(letras.length())));
		return codigo.toString();
	}

	private static JSONObject copia(JSONObject o, String... claves) throws JSONException {
		return new JSONObject(o, claves);
	}

	private static JSONObject estado(String estado, String mensaje) throws JSONException {
		return new JSONObject().put("ESTADO", estado).put("MENSAJE", mensaje);
	}
}
