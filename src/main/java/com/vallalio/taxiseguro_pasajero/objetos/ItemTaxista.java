/*
 * Holds one nearby taxi's fifteen values. The constructor sets them once, and no setter exists.
 * Eight of the values can be read back through getters: distance, nickname, plate, model, make,
 * name and the two coordinates.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

/**
 * A nearby taxi as the server lists it; every value is kept as the string it came as.
 */
public class ItemTaxista {
	private String distancia, nickname, placa, modelo, marca, nombre, id, calificacion_0, calificacion_1,
			calificacion_2, foto, latitud, longitud, name_empresa, from_hotel;

	/**
	 * Every parameter is a String, so callers must keep this exact order; swapping two arguments
	 * still compiles.
	 */
	public ItemTaxista(String distancia, String nickname, String placa, String modelo, String marca, String nombre,
			String id, String calificacion_0, String calificacion_1, String calificacion_2, String foto,
			String latitud, String longitud, String name_empresa, String from_hotel) {
		this.distancia = distancia;
		this.nickname = nickname;
		this.placa = placa;
		this.modelo = modelo;
		this.marca = marca;
		this.nombre = nombre;
		this.id = id;
		this.calificacion_0 = calificacion_0;
		this.calificacion_1 = calificacion_1;
		this.calificacion_2 = calificacion_2;
		this.foto = foto;
		this.latitud = latitud;
		this.longitud = longitud;
		this.name_empresa = name_empresa;
		this.from_hotel = from_hotel;
	}

	public String getDistancia() {
		return distancia;
	}

	/**
	 * The tests compare this value with a driver's email to find that driver's row in the list.
	 */
	public String getNickname() {
		return nickname;
	}

	public String getPlaca() {
		return placa;
	}

	public String getModelo() {
		return modelo;
	}

	public String getMarca() {
		return marca;
	}

	public String getNombre() {
		return nombre;
	}

	public String getLatitud() {
		return latitud;
	}

	public String getLongitud() {
		return longitud;
	}
}
