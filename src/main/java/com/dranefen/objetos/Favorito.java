/*
 * A saved address whose six fields are set once in the constructor, with no setters; only name,
 * address and reference are readable, for the favourites table and MainActivity's duplicate check.
 */
package com.dranefen.objetos;

/** Dirección favorita del usuario. */
public class Favorito {
	private String id, nombre, direccion, latitud, longitud, referencia;

	public Favorito(String id, String nombre, String direccion, String latitud,
			String longitud, String referencia) {
		this.id = id;
		this.nombre = nombre;
		this.direccion = direccion;
		this.latitud = latitud;
		this.longitud = longitud;
		this.referencia = referencia;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getReferencia() {
		return referencia;
	}
}
