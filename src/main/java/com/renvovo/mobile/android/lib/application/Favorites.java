package com.renvovo.mobile.android.lib.application;

import android.content.Context;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLBuilder;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Favorites of all accounts live in one private XML file, each tagged with its account guid under
 * ACCOUNT_ATTRIBUTE. Every change reads the whole file and rewrites it.
 */
public class Favorites
{
	//The favorites filename
	private static final String FAVORITES_FILENAME = "com.renvovo.mobile.android.application.Favorites.FAVORITES_FILENAME";

	public static final String ACCOUNT_ATTRIBUTE = "androidAppAccountAttribute";

	/**
	 * @return Returns the favorites filtered by an account.
	 */
	public static List<Entity> getFavorites(String accountGuid) throws IOException
	{
		//Favorites
		List<Entity> favsList = getFavorites();

		//Filter List By account
		List<Entity> selectFavsList = new ArrayList<Entity>();
		for (Entity dataEntity : favsList)
		{
			// Entries without the account attribute never match, whatever accountGuid is passed.
			if(dataEntity.getAttribute(ACCOUNT_ATTRIBUTE) != null && dataEntity.getAttribute(ACCOUNT_ATTRIBUTE).equals(accountGuid))
				selectFavsList.add(dataEntity);
		}

		return selectFavsList;
	}

	/**
	 * Adds a favorite.
	 *
	 * @param entity the entity to add
	 * @param accountGuid account guid relative to this favorite
	 */
	public static void addFavorite(String accountGuid, Entity entity) throws IOException
	{
		//Make sure the entity is not null
		if(entity == null) return;

		//Get the current list of favorites
		List<Entity> favorites = getFavorites();

		//Make sure the entity is not already in the favorites list (by guid)
		for(Entity e : favorites)
		{
			// A duplicate means the same guid under the same account. One entity may be a favorite
			// under several accounts.
			if (entity.getGuid().equals(e.getGuid())
					&& e.getAttribute(ACCOUNT_ATTRIBUTE) != null
					&& e.getAttribute(ACCOUNT_ATTRIBUTE).equals(accountGuid))
				return;
		}

		//Ok, add to the favorite list
		entity.setAttribute(ACCOUNT_ATTRIBUTE, accountGuid);
		// The caller's entity object itself now carries the accountGuid attribute.
		favorites.add(entity);

		//Save the favorites list
		writeFavorites(favorites);
	}

	/**
	 * Removes a favorite.
	 * @throws IOException
	 */
	public static void removeFavorite(String accountGuid, String guid) throws IOException
	{
		//Blank guid
		if(guid == null || guid.equals("")) return;

		//Get the current list of favorites
		List<Entity> favorites = getFavorites();

		//Try to find the guid match
		for(Entity e : favorites)
		{
			if (e.getGuid().equals(guid)
					&& e.getAttribute(ACCOUNT_ATTRIBUTE) != null
					&& e.getAttribute(ACCOUNT_ATTRIBUTE).equals(accountGuid))
			{
				//Remove
				favorites.remove(e);
				// At most one entry is removed, and iteration stops right after the list is
				// changed. The file is rewritten even when nothing matched.
				break;
			}
		}

		//Save the favorites list
		writeFavorites(favorites);
	}

	/**
	 * Clears all the favorites.
	 */
	public static void clearFavorites() throws IOException
	{
		//Simply write a blank list of favorites
		writeFavorites(new ArrayList<Entity>());
	}

	/**
	 * Clears favorites by account.
	 * @throws IOException
	 */
	public static void clearFavorites(String accountGuid) throws IOException
	{
		//Get the current list of favorites
		List<Entity> favorites = getFavorites();
		// Matches are collected first and removed after the loop, so the list is not changed while
		// it is iterated.
		List<Entity> deletedFavorites = new ArrayList<Entity>();
		for(Entity fav : favorites)
		{
			if (fav.getAttribute(ACCOUNT_ATTRIBUTE) != null && fav.getAttribute(ACCOUNT_ATTRIBUTE).equals(accountGuid))
			{
				deletedFavorites.add(fav);
			}
		}
		//remove deleted favorites
		favorites.removeAll(deletedFavorites);
		writeFavorites(favorites);
	}

	/**
	 * Moves the favorites of the old account to the new account.
	 * @throws IOException
	 */
	public static void transferFavorites(String oldAccountGuid, String newAccountGuid) throws IOException
	{
		//Get the current list of favorites
		List<Entity> favorites = getFavorites();
		for(Entity fav : favorites)
		{
			if (fav.getAttribute(ACCOUNT_ATTRIBUTE) != null && fav.getAttribute(ACCOUNT_ATTRIBUTE).equals(oldAccountGuid))
			{
				fav.setAttribute(ACCOUNT_ATTRIBUTE, newAccountGuid);
			}
		}
		// The file is rewritten even when no favorite belonged to oldAccountGuid.
		writeFavorites(favorites);
	}

	/**
	 * Gets the list of favorites.
	 *
	 * @return the list of favorites.
	 */
	private static List<Entity> getFavorites() throws IOException
	{
		List<Entity> entities;
		Context context = SCMApplication.getContext();

		// A missing file yields an empty list. Any other read or parse failure is thrown, so no
		// write replaces a file that could not be read.
		try
		{
			FileInputStream fin = context.openFileInput(FAVORITES_FILENAME);
			BufferedInputStream in = new BufferedInputStream(fin);

			byte[] buffer = new byte[5000];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			//Read the contents of the file
			for(int b = in.read(buffer); b != -1; b = in.read(buffer))
			{
				//If we've read something, append it
				if (b != 0)
				{
					bytes.write(buffer, 0, b);
				}
			}
			in.close();
			// Decoded only once the whole file is read, so a character split between reads stays whole.
			String xml = bytes.toString();

			//Parse the XML
			EntityXMLPuller puller = EntityXMLPuller.getInstance();
			entities = puller.parseEntities(xml);
		}
		catch(FileNotFoundException e)
		{
			//We do not have a favorites file yet, start with an empty list
			entities = new ArrayList<Entity>();
		}
		catch(Exception e)
		{
			//We've got a problem with the favorites file, keep it and report it
			throw new IOException(e);
		}

		//Set default properties
		for(Entity entity : entities) { entity.setAttribute("status", "online"); }

		// Every loaded favorite reports status "online", whatever was stored, and that value is
		// written back on the next save.
		return entities;
	}

	/**
	 * Saves the favorites to file.
	 *
	 * @param entities - the list of entities to save in the favorites file.
	 */
	private static void writeFavorites(List<Entity> entities) throws IOException
	{
		//Get the context
		Context context = SCMApplication.getContext();
		try
		{
			// MODE_PRIVATE replaces any existing file contents rather than appending.
			FileOutputStream fout = context.openFileOutput(FAVORITES_FILENAME, Context.MODE_PRIVATE);
			BufferedOutputStream out = new BufferedOutputStream(fout);

			//Get the XML of the entity configuration
			EntityXMLBuilder builder = EntityXMLBuilder.getInstance();
			String xml = builder.writeEntities(entities);
	
			//Write in the file
			byte[] bytes = xml.getBytes();
			out.write(bytes, 0, bytes.length);
			// Only FileNotFoundException is swallowed here. Other IOExceptions reach the caller.
			out.close();
		}
		catch(FileNotFoundException e)
		{
		}
	}
}
