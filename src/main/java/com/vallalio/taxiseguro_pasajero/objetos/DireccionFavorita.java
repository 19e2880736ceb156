package com.vallalio.taxiseguro_pasajero.objetos;

/**
 * A favourite address of the user: to add it (without id) or to remove it (with the id the server
 * gave it).
 */
public class DireccionFavorita {
	private String latitud, longitud, direccion, idUsuario, idDireccionFavoritos;

	public DireccionFavorita(String latitud, String longitud, String direccion, String idUsuario) {
		this.latitud = latitud;
		this.longitud = longitud;
		this.direccion = direccion;
		this.idUsuario = idUsuario;
	}

	public DireccionFavorita(String latitud, String longitud, String direccion, String idUsuario, String idDireccionFavoritos) {
		this(latitud, longitud, direccion, idUsuario);
		this.idDireccionFavoritos = idDireccionFavoritos;
	}

	public String getLatitud() {
		return latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

	public String getIdDireccionFavoritos() {
		return idDireccionFavoritos;
	}
}
