/*
 * Builds an information form for a path. A path ending in "/" is treated as a folder: the form
 * shows its size and the volume's used, available and total space, read through a FileConnection.
 * Any other path is read with TagFile, and the form shows the cover, name, duration and size, plus
 * title, artist and album from three tag sources. When a cover is present, the save command writes
 * its bytes next to the file with an extension chosen from the cover's MIME type, then shows an
 * alert. Back returns the display to the MusicBrowser.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public final class FileInfoForm extends Form implements CommandListener {
 
  private MusicBrowser app;
  private FakeDisplay display;
  private String path;
  private Command backCommand = new Command("Назад", Command.BACK, 0);
  private Command saveCommand = new Command("Сохр.обл.", Command.CANCEL, 0);
  private byte[] coverBytes;
  private String mimeType = "";
  
  static {
    CalraRel.classLoaded("n");
  }

  public FileInfoForm(MusicBrowser app, FakeDisplay display, String path) {
    super("Информация");

    this.app = app;
    this.display = display;
    this.path = path;
    
    long size = 0;
    long available = 0;
    long total = 0;
    long used = 0;
  
    if (!path.endsWith("/")) {
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      
      TagFile tagFile = new TagFile(path, null);
      
      tagFile.readFileInfo();
      tagFile.readId3v2();
      
      // coverName serves as the MIME type that picks the saved file's extension.
      coverBytes = tagFile.coverImage;
      mimeType = tagFile.coverName;
      
      // Kept in locals so that the ID3v2 section shows these values even after readMetaData and
      // readId3v1 refill tagFile's fields.
      String title = tagFile.title;
      String artist = tagFile.artist;
      String album = tagFile.album;

      if (coverBytes != null) {
        try {
          // If the platform cannot decode the cover, a text line replaces it, but the save command
          // is still offered.
          this.append(Image.createImage(coverBytes, 0, coverBytes.length));    
        } catch (Exception e) {
          this.append("Невозможно отобразить обложку");
        }
        this.addCommand(saveCommand);
      } else {
        this.append(app.fileIcon);
      }
      this.append("\r\n");

      this.append("Имя: "+path);
      this.append("\r\n");
      
      // Example: durationSeconds 125 gives 2 minutes and 5 seconds, each passed to formatTwoDigits
      // with width 2.
      this.append("Длительность: " + TextUtils.formatTwoDigits((int) (tagFile.durationSeconds / 60), 2) + ":" + TextUtils.formatTwoDigits((int) (tagFile.durationSeconds % 60), 2));
      this.append("\r\n");
      
      this.append("Размер: " + TextUtils.formatSize(tagFile.fileSize));
      
      this.append("\r\nMetaData\r\n");
      
      tagFile.readMetaData();
      this.append("Название: "+tagFile.title+"\r\n");
      this.append("\r\n");
      this.append("Исполнитель: "+tagFile.artist+"\r\n");
      this.append("\r\n");
      this.append("Альбом: "+tagFile.album+"\r\n");
      
      this.append("\r\nID3v1\r\n");
      
      tagFile.readId3v1();
      
      this.append("Название: "+tagFile.title+"\r\n");
      this.append("\r\n");
      this.append("Исполнитель: "+tagFile.artist+"\r\n");
      this.append("\r\n");
      this.append("Альбом: "+tagFile.album+"\r\n");
      
      
      this.append("\r\nID3v2\r\n");
      
      this.append("Название: "+title+"\r\n");
      this.append("\r\n");
      this.append("Исполнитель: "+artist+"\r\n");
      this.append("\r\n");
      this.append("Альбом: "+album+"\r\n");
      
    } else {
      try {
        // directorySize(true) also counts files in subdirectories. An IOException leaves all four
        // sizes at 0, and the form still shows them.
        FileConnection connection = (FileConnection) Connector.open("file://"+path, Connector.READ);
        size = connection.directorySize(true);
        available = connection.availableSize();
        total = connection.totalSize();
        used = connection.usedSize();
        connection.close();
      } catch (IOException e) {
        
      }
      
      this.addCommand(backCommand);
      this.setCommandListener(this);

      this.append(app.folderIcon);
      this.append("\r\n");
      this.append("Имя: "+path);
      this.append("\r\n");

      this.append("Размер: " + TextUtils.formatSize(size));
      this.append("\r\n");
      
      this.append("По устройству:");
      this.append("\r\n");
      this.append("Использовано: "+TextUtils.formatSize(used));
      this.append("\r\n");
      this.append("Доступно: "+TextUtils.formatSize(available));
      this.append("\r\n");
      this.append("Всего: "+TextUtils.formatSize(total));
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (!CalraRel.previewCommandAction(this, command, displayable)) {
        if (command == this.backCommand) {
          this.display.setCurrent(this.app);
        } else if (command == saveCommand) {
          // The cover goes into the audio file's own directory under the name from getFileName.
          // image/png, image/jpeg and image/bmp add .png, .jpg or .bmp, and any other MIME type
          // adds no extension.
          String dir = TagFile.getParentDir(path);
          String name = TagFile.getFileName(path, false);
          
          if (mimeType.equals("image/png")) {
            name += ".png";
          } else if (mimeType.equals("image/jpeg")) {
            name += ".jpg";
          } else if (mimeType.equals("image/bmp")) {
            name += ".bmp";
          }
          
          try {
            FileConnection newFile = (FileConnection) Connector.open("file://"+dir+name, Connector.READ_WRITE);
            // A file that already has the target name is deleted and created again, so its old
            // content is replaced.
            if (newFile.exists()) {
              newFile.delete();
            }
            newFile.create();
            
            OutputStream output = newFile.openOutputStream();
            output.write(coverBytes);
            output.close();
            
            newFile.close();

            Alert alert = new Alert("Информация");
            alert.setImage(this.app.readyImage);
            alert.setType(AlertType.INFO);
            alert.setString("Обложка сохранена "+dir+name);
            alert.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed and then returns to the screen that was current. An
            // IOException anywhere in the save ends it with no message.
            this.app.getDisplay().setCurrent(alert, this.app.getDisplay().getCurrent());
          } catch (IOException e) {
            
          }
        }
    }
  }
  
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("n");
  }

  public static void staticSuperCleaningRoutine() {
    
  }
}
