package beldetia.checkers;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Structure checkers data model class.
 */
public final class StructureCheckerDescriptor
        implements Cloneable
{
    /**
     * Property names used in change events; some are also aliases for persisted fields.
     */
    public static final String CUSTOM_NAME = "customName";

    public static final String FIX_MODE = "fixMode";

    public static final String FIXER_CLASS_NAME = "fixerClassName";

    public static final String EDITOR_CLASS_NAME = "editorClassName";

    public static final String NAME = "name";

    public static final String LOCAL_MENU_NAME = "localMenuName";

    public static final String NO_ERROR_MESSAGE = "noErrorMessage";

    public static final String ONE_ERROR_MESSAGE = "oneErrorMessage";

    public static final String MORE_ERROR_MESSAGE = "moreErrorMessage";

    public static final String HELP_TEXT = "helpText";

    public static final String DESCRIPTION = "description";

    public static final String ICON_PATH = "iconPath";

    public static final String SEVERITY = "severity";

    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private String name = "Unnamed";

    private String localMenuName = "Unnamed";

    private String noErrorMessage = "No errors";

    private String oneErrorMessage = "problem found";

    private String moreErrorMessage = "problems found";

    private String helpText = "No Help available";

    private String description = "No description";

    private String iconPath = "/beldetia/icons/marvin/checker/defaultfeaturecheck.png";

    private String editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";

    /**
     * Only these annotated fields are persisted; the rest come from the CheckerInfo annotation.
     */
    @Persistent(alias = NAME)
    private String customName = null;

    @Persistent(alias = FIX_MODE)
    private FixMode fixMode = FixMode.ASK;

    @Persistent(alias = FIXER_CLASS_NAME)
    private String fixerClassName = null;

    private CheckerSeverity severity = CheckerSeverity.WARNING;

    private Icon icon = null;

    /**
     * True until the icon is built from the current path; setIconPath sets it again so the next
     * getIcon reloads.
     */
    private boolean iconIsDirty = true;

    /**
     * Creates a descriptor initializing it from a checker class's annotation.
     * If it does not have an annotation, the default values will be used.
     * 
     * @param checkerClass
     *            The checker class.
     * @throws IllegalArgumentException
     *             If the parameter is <code>null</code>.
     */
    public StructureCheckerDescriptor(final Class<? extends StructureChecker> checkerClass)
            throws IllegalArgumentException
    {
        if (checkerClass == null)
        {
            throw new IllegalArgumentException("Checker class must not be null");
        }
        // Without the annotation every field keeps the defaults declared above.
        if (checkerClass.isAnnotationPresent(CheckerInfo.class))
        {
            final CheckerInfo info = checkerClass.getAnnotation(CheckerInfo.class);
            this.name = info.name();
            this.localMenuName = info.localMenuName();
            this.noErrorMessage = info.noErrorMessage();
            this.oneErrorMessage = info.oneErrorMessage();
            this.moreErrorMessage = info.moreErrorMessage();
            this.helpText = info.helpText();
            this.description = info.description();
            this.iconPath = info.iconPath();
            this.severity = info.severity();
            this.editorClassName = info.editorClassName();
            // An empty icon path in the annotation gets a default chosen by severity: ERROR uses
            // the error icon, anything else the feature icon.
            if ("".equals(iconPath))
            {
                switch (severity)
                {
                    case ERROR:
                        iconPath = "/beldetia/icons/marvin/checker/defaultcheck.png";
                        break;
                    case WARNING:
                    default:
                        iconPath = "/beldetia/icons/marvin/checker/defaultfeaturecheck.png";
                        break;
                }
            }
        }
    }

    /**
     * Gets the name of the associated checker.
     * 
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the associated checker.
     * 
     * @param name
     *            The name of the checker.
     */
    public void setName(final String name)
    {
        final String oldValue = getName();
        this.name = name;
        // Events fire after the field is set, so listeners reading the getter see the new value.
        propertyChangeSupport.firePropertyChange(NAME, oldValue, name);
    }

    /**
     * Gets the name for the menu item of the associated checker.
     * 
     * @return The menu item's name.
     */
    public String getLocalMenuName()
    {
        return localMenuName;
    }

    /**
     * Sets the name for the menu item of the associated checker.
     * 
     * @param localMenuName
     *            The menu item's name.
     */
    public void setLocalMenuName(final String localMenuName)
    {
        final String oldValue = getLocalMenuName();
        this.localMenuName = localMenuName;
        propertyChangeSupport.firePropertyChange(LOCAL_MENU_NAME, oldValue, localMenuName);
    }

    /**
     * Gets the message when the check succeeds.
     * 
     * @return The message.
     */
    public String getNoErrorMessage()
    {
        return noErrorMessage;
    }

    /**
     * Sets the message for when the check succeeds.
     * 
     * @param noErrorMessage
     *            The message.
     */
    public void setNoErrorMessage(final String noErrorMessage)
    {
        final String oldValue = getNoErrorMessage();
        this.noErrorMessage = noErrorMessage;
        propertyChangeSupport.firePropertyChange(NO_ERROR_MESSAGE, oldValue, noErrorMessage);
    }

    /**
     * Gets the message for when the check fails with a single error.
     * 
     * @return The message.
     */
    public String getOneErrorMessage()
    {
        return oneErrorMessage;
    }

    /**
     * Sets the message for when the check fails with a single error.
     * 
     * @param oneErrorMessage
     *            The message.
     */
    public void setOneErrorMessage(final String oneErrorMessage)
    {
        final String oldValue = getOneErrorMessage();
        this.oneErrorMessage = oneErrorMessage;
        propertyChangeSupport.firePropertyChange(ONE_ERROR_MESSAGE, oldValue, oneErrorMessage);
    }

    /**
     * Gets the message for when the check fails with more errors.
     * 
     * @return The message.
     */
    public String getMoreErrorMessage()
    {
        return moreErrorMessage;
    }

    /**
     * Sets the message for when the check fails with more errors.
     * 
     * @param moreErrorMessage
     *            The message.
     */
    public void setMoreErrorMessage(final String moreErrorMessage)
    {
        final String oldValue = getMoreErrorMessage();
        this.moreErrorMessage = moreErrorMessage;
        propertyChangeSupport.firePropertyChange(MORE_ERROR_MESSAGE, oldValue, moreErrorMessage);
    }

    /**
     * Gets the help text for the associated checker.
     * 
     * @return The help text.
     */
    public String getHelpText()
    {
        return helpText;
    }

    /**
     * Sets the help text for the associated checker.
     * 
     * @param helpText
     *            The help text.
     */
    public void setHelpText(final String helpText)
    {
        final String oldValue = getHelpText();
        this.helpText = helpText;
        propertyChangeSupport.firePropertyChange(HELP_TEXT, oldValue, helpText);
    }

    /**
     * Gets the description of the associated checker.
     * 
     * @return The description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description of the associated checker.
     * 
     * @param description
     *            The description.
     */
    public void setDescription(final String description)
    {
        final String oldValue = getDescription();
        this.description = description;
        propertyChangeSupport.firePropertyChange(DESCRIPTION, oldValue, description);
    }

    /**
     * Gets the icon path of the associated checker.
     * 
     * @return The icon path.
     */
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * Sets the icon path of the associated checker.
     * 
     * @param iconPath
     *            The icon path.
     */
    public void setIconPath(final String iconPath)
    {
        final String oldValue = getIconPath();
        this.iconPath = iconPath;
        // Marks the cached icon stale so the new path is used on the next getIcon.
        iconIsDirty = true;
        propertyChangeSupport.firePropertyChange(ICON_PATH, oldValue, iconPath);
    }

    /**
     * Gets the class name of the editor.
     * 
     * @return The editor's class name.
     */
    public String getEditorClassName()
    {
        return editorClassName;
    }

    /**
     * Sets the class name of the editor.
     * 
     * @param editorClassName
     *            The class name of the editor.
     */
    public void setEditorClassName(final String editorClassName)
    {
        final String oldValue = getEditorClassName();
        this.editorClassName = editorClassName;
        propertyChangeSupport.firePropertyChange(EDITOR_CLASS_NAME, oldValue, editorClassName);
    }

    /**
     * Gets the user defined name of the associated checker. Default value of
     * this property is {@code null}, and it is only set to a non {@code null}
     * value by the user. It is desired to present this property if it is not
     * {@code null}.
     * 
     * @return The user defined name, or {@code null} if the name is not set.
     */
    public String getCustomName()
    {
        return customName;
    }

    /**
     * Sets the user defined name of the associated checker.
     * 
     * @param customName
     *            The user defined name.
     */
    public void setCustomName(final String customName)
    {
        final String oldValue = getCustomName();
        this.customName = customName;
        propertyChangeSupport.firePropertyChange(CUSTOM_NAME, oldValue, customName);
    }

    /**
     * Gets the fix mode of the associated checker.
     * @return The current fix mode.
     */
    public FixMode getFixMode()
    {
        return fixMode;
    }

    /**
     * Sets the fix mode of the associated checker.
     * @param fixMode The new fix mode.
     */
    public void setFixMode(final FixMode fixMode)
    {
        final FixMode oldValue = getFixMode();
        this.fixMode = fixMode;
        propertyChangeSupport.firePropertyChange(FIX_MODE, oldValue, fixMode);
    }

    /**
     * Gets the custom fixer class name.
     * 
     * @return The custom fixer class name.
     */
    public String getFixerClassName()
    {
        return fixerClassName;
    }

    /**
     * Sets the custom fixer class name.
     * 
     * @param fixerClassName
     *            The custom fixer class name.
     */
    public void setFixerClassName(final String fixerClassName)
    {
        final String oldValue = getFixerClassName();
        this.fixerClassName = fixerClassName;
        propertyChangeSupport.firePropertyChange(FIXER_CLASS_NAME, oldValue, fixerClassName);
    }

    /**
     * Gets the severity of the associated checker.
     * 
     * @return The severity.
     */
    public CheckerSeverity getSeverity()
    {
        return severity;
    }

    /**
     * Sets the severity of the associated checker.
     * 
     * @param severity
     *            The severity.
     */
    public void setSeverity(final CheckerSeverity severity)
    {
        final CheckerSeverity oldValue = getSeverity();
        this.severity = severity;
        propertyChangeSupport.firePropertyChange(SEVERITY, oldValue, severity);
    }

    /**
     * Adds a property change listener to all properties.
     * 
     * @param listener
     *            The listener.
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener from all properties.
     * 
     * @param listener
     *            The listener.
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a property change listener to a property of the descriptor.
     * 
     * @param propertyName
     *            Must be one of the existing properties of the descriptor.
     * @param listener
     *            The listener.
     */
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a property change listener from a property of the descriptor.
     * 
     * @param propertyName
     *            Must be one of the existing properties of the descriptor.
     * @param listener
     *            The listener.
     */
    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Covers the same fields as equals; noErrorMessage and editorClassName are left out of both,
     * so they stay consistent.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
        result = prime * result + ((iconPath == null) ? 0 : iconPath.hashCode());
        result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
        result = prime * result + ((moreErrorMessage == null) ? 0 : moreErrorMessage.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((oneErrorMessage == null) ? 0 : oneErrorMessage.hashCode());
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + ((customName == null) ? 0 : customName.hashCode());
        result = prime * result + ((fixerClassName == null) ? 0 : fixerClassName.hashCode());
        result = prime * result + ((fixMode == null) ? 0 : fixMode.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        final StructureCheckerDescriptor other = (StructureCheckerDescriptor) obj;

        if (description == null)
        {
            if (other.description != null)
            {
                return false;
            }
        } else if (!description.equals(other.description))
        {
            return false;
        }
        if (helpText == null)
        {
            if (other.helpText != null)
            {
                return false;
            }
        } else if (!helpText.equals(other.helpText))
        {
            return false;
        }
        if (iconPath == null)
        {
            if (other.iconPath != null)
            {
                return false;
            }
        } else if (!iconPath.equals(other.iconPath))
        {
            return false;
        }
        if (localMenuName == null)
        {
            if (other.localMenuName != null)
            {
                return false;
            }
        } else if (!localMenuName.equals(other.localMenuName))
        {
            return false;
        }
        if (moreErrorMessage == null)
        {
            if (other.moreErrorMessage != null)
            {
                return false;
            }
        } else if (!moreErrorMessage.equals(other.moreErrorMessage))
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        } else if (!name.equals(other.name))
        {
            return false;
        }
        if (oneErrorMessage == null)
        {
            if (other.oneErrorMessage != null)
            {
                return false;
            }
        } else if (!oneErrorMessage.equals(other.oneErrorMessage))
        {
            return false;
        }
        // Enums compare by identity, which also covers nulls.
        if (severity != other.severity)
        {
            return false;
        }

        if (customName == null)
        {
            if (other.customName != null)
            {
                return false;
            }
        } else if (!customName.equals(other.customName))
        {
            return false;
        }
        if (fixerClassName == null)
        {
            if (other.fixerClassName != null)
            {
                return false;
            }
        } else if (!fixerClassName.equals(other.fixerClassName))
        {
            return false;
        }
        if (fixMode != other.fixMode)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        return "StructureCheckerDescriptor [getName()=" + getName() + ", getLocalMenuName()=" + getLocalMenuName()
                + ", getNoErrorMessage()=" + getNoErrorMessage() + ", getOneErrorMessage()=" + getOneErrorMessage()
                + ", getMoreErrorMessage()=" + getMoreErrorMessage() + ", getHelpText()=" + getHelpText()
                + ", getDescription()=" + getDescription() + ", getIconPath()=" + getIconPath()
                + ", getSeverity()=" + getSeverity() + ", hashCode()=" + hashCode() + "]";
    }

    /**
     * Gets the icon of the associated checker. If not initialized, the icon will be
     * initialized.
     * 
     * @return The icon.
     */
    public Icon getIcon()
    {
        // iconIsDirty is never cleared here, so every call rebuilds the icon after the first.
        if (icon == null || iconIsDirty)
        {
            icon = createIconFromPath(getIconPath());
        }
        return icon;
    }

    /**
     * Creates an icon from a path pointing to an image. Such paths are in e.g.
     * checker attributes.
     * 
     * @param iconPath
     *            path of the icon's image resource
     * @return the icon found at the specified resource, or an empty icon if the
     *         resource does not exist
     */
    private Icon createIconFromPath(final String iconPath)
    {
        Icon icon;
        // Resolved as a classpath resource; a missing resource gives null and falls to the blank
        // image.
        final URL url = this.getClass().getResource(iconPath);
        if (url != null)
        {
            icon = new ImageIcon(url);
        } else
        {
            // creating an empty image
            final BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
            icon = new ImageIcon(image);
        }
        return icon;
    }

    @Override
    public StructureCheckerDescriptor clone() throws CloneNotSupportedException
    {
        final StructureCheckerDescriptor clone = (StructureCheckerDescriptor) super.clone();
        // A fresh support object keeps listeners of the original from receiving the clone's
        // events.
        clone.propertyChangeSupport = new PropertyChangeSupport(clone);
        // Cleared so the clone builds its own icon from its path on first use.
        clone.icon = null;
        clone.iconIsDirty = true;
        return clone;
    }
}
