/*
 * Process-wide static state shared by MainActivity, TaxiTrackingService and the tests, with no
 * locking. It lives as long as the process, so values survive an activity restart, while a new
 * process starts from these defaults and MainActivity reloads the user and pending ids from
 * preferences; PruebaApp resets the lists and flags before each test for the same reason.
 */
package com.dranefen.objetos;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Estado compartido de la aplicación: sesión del usuario, servicios solicitados y banderas de
 * la interfaz.
 */
public class GlobalVars {
	// Banderas de la interfaz y del seguimiento
	public static boolean banderaLoaderinterfaz = false;
	public static boolean banderaLoader = false;
	public static boolean banderaCancelacionServicio = false;
	public static boolean cancelandoTaxi = false;
	/**
	 * True while a tracking request awaits its reply; the polling loop sends nothing while it is
	 * set.
	 */
	public static boolean trackingRespuestaPendiente = false;
	public static boolean taxiRapidoActivo = false;
	/**
	 * One-shot flags that nuevoEstadoTrackingMensaje resets after notifying.
	 */
	public static boolean alarmaNotificarLlegada = false;
	public static boolean alarmaServicioNoAsignado = false;

	// Usuario
	public static String idUsuario;
	public static String correoUsuario;
	public static String nombreUsuario;
	public static String direccionUsuario;
	public static String numeroTelefono;
	public static String bonoPromocionalAsignado = "";

	// Servicios
	public static String ultimaDireccionRegistrada;
	public static String ultimaReferenciaRegistrada;
	public static String estadoTrackingTaxi = "";
	public static String lateralRadioAsignado = "";
	public static String idServicioACancelar = "";
	public static double latitudCentro;
	public static double longitudCentro;
	public static double latitudUltimoServicio;
	public static double longitudUltimoServicio;
	/**
	 * Taxis to request; pedirTaxi sets 1 when the count field is empty.
	 */
	public static int cantidadServicios = 1;
	public static JSONArray idsServicios = new JSONArray();
	/**
	 * Ids of requested services, stored comma-joined in the "sesion" preferences by
	 * guardarIdServicio.
	 */
	public static ArrayList<String> idServiciosRegistrados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosCancelados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosAceptados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosIniciados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosNoAsignados = new ArrayList<String>();
	/**
	 * Drivers of accepted services; when non-empty, a tracking broadcast makes MainActivity show
	 * the tracking panel.
	 */
	public static ArrayList<ConductorAsignado> conductorServicioAsignado = new ArrayList<ConductorAsignado>();
	public static ArrayList<Favorito> listaFavoritos = new ArrayList<Favorito>();
}
