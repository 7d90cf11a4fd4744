/*
 * Holds the driver data of one accepted service, filled through setters, with the photo bitmap
 * kept apart from its URL so it can arrive later. MainActivity draws one row from each object and
 * uses it as the tag of that row's buttons. idServicioAsignado ties the driver to an id in the
 * service lists of GlobalVars.
 */
package com.dranefen.objetos;

import android.graphics.Bitmap;

/** Conductor que aceptó uno de los servicios del usuario. */
public class ConductorAsignado {
	private String conductorTaxiId;
	/**
	 * Matched against service ids in eliminarServicio to drop this driver when its service ends.
	 */
	private String idServicioAsignado;
	private String lateral;
	/**
	 * Coordinates are kept as text, and only setters exist for them.
	 */
	private String latitudConductor;
	private String longitudConductor;
	private String nombreConductor;
	private String telefonoConductor;
	private String urlFotoConductor;
	private String placa;
	/**
	 * Null until a downloaded bitmap is stored; llenarConductores requests the photo while it is
	 * null.
	 */
	private Bitmap fotoConductor;

	public String getConductorTaxiId() {
		return conductorTaxiId;
	}

	public void setConductorTaxiId(String conductorTaxiId) {
		this.conductorTaxiId = conductorTaxiId;
	}

	public String getIdServicioAsignado() {
		return idServicioAsignado;
	}

	public void setIdServicioAsignado(String idServicioAsignado) {
		this.idServicioAsignado = idServicioAsignado;
	}

	public String getLateral() {
		return lateral;
	}

	public void setLateral(String lateral) {
		this.lateral = lateral;
	}

	public void setLatitudConductor(String latitudConductor) {
		this.latitudConductor = latitudConductor;
	}

	public void setLongitudConductor(String longitudConductor) {
		this.longitudConductor = longitudConductor;
	}

	public String getNombreConductor() {
		return nombreConductor;
	}

	public void setNombreConductor(String nombreConductor) {
		this.nombreConductor = nombreConductor;
	}

	public String getTelefonoConductor() {
		return telefonoConductor;
	}

	public void setTelefonoConductor(String telefonoConductor) {
		this.telefonoConductor = telefonoConductor;
	}

	public String getUrlFotoConductor() {
		return urlFotoConductor;
	}

	public void setUrlFotoConductor(String urlFotoConductor) {
		this.urlFotoConductor = urlFotoConductor;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public Bitmap getFotoConductor() {
		return fotoConductor;
	}

	public void setFotoConductor(Bitmap fotoConductor) {
		this.fotoConductor = fotoConductor;
	}
}
