package com.dranefen.luxorapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranefen.servidor.ServidorTaxi;

/**
 * Starts the app in its host, Robolectric, against the stand-in taxi server (started here unless
 * one is running already), and saves the first screen to target/pantalla-inicio.png. Its name
 * keeps it out of the default test run: mvn test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {
	@Test
	public void iniciar() throws IOException {
		try {
			ServidorTaxi.iniciar();
		} catch (BindException e) {
			System.out.println("Servidor de taxis ya en marcha");
		}
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		View pantalla = app.getWindow().getDecorView();
		Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		File archivo = new File("target/pantalla-inicio.png");
		try (FileOutputStream salida = new FileOutputStream(archivo)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Pantalla guardada en " + archivo.getAbsolutePath() + ", panel " + app.whereIs);
	}
}
