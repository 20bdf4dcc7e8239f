package com.galberio.core.plugin;

import com.galberio.actions.ActionMethodUtils;
import com.galberio.actions.DeleteData;
import com.galberio.actions.DiagramContext;
import com.galberio.actions.HideSymbolAction;
import com.galberio.actions.MenuBuilder;
import com.galberio.actions.MyAction;
import com.galberio.actions.ObjectAction;
import com.galberio.actions.SaveImageAsAction;
import com.galberio.actions.SetLayoutAction;
import com.galberio.actions.ShowHiddenSymbolsAction;
import com.galberio.classes.AssocSymbol;
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.classes.ClassifierSymbol;
import com.galberio.codegen.CodeFactory;
import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.commons.ui.properties.ChoiceUserOption;
import com.galberio.commons.ui.properties.UserOption;
import com.galberio.config.CodeGenerationProperties;
import com.galberio.config.ProjectProperties;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObjects;
import com.galberio.core.DesignedPackage;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.ProjectPropertiesUtil;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.data.Data;
import com.galberio.data.DataView;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.GetProperty;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramLayout;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.ShowStatus;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.swt.SwtDiagramCanvas;
import com.galberio.objects.ObjectDiagram;
import com.galberio.sequence.AbstractLifeLineSymbol;
import com.galberio.sequence.ActorLifeLineSymbol;
import com.galberio.sequence.LifeLineSymbol;
import com.galberio.sequence.MessageType;
import com.galberio.sequence.SequenceDiagram;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The diagram editor of the start: a window with the diagram's canvas, a tool bar with the
 * diagram's own drawing tools, a status line, and the context menu of the selection. Closing the
 * window saves the project: its objectdesign.odx and the generated code.
 */
public class DiagramWindow implements DiagramContext, ShowStatus, IMenuListener {

	private static final Logger log = Logger.getLogger(DiagramWindow.class);

	private final AbstractDiagramData diagram;

	/** The project the window was opened on; it is saved on close even if the diagram's package was deleted. */
	private final Project project;

	final Shell shell;

	final ToolBarManager tools = new ToolBarManager(SWT.FLAT);

	final SwtDiagramCanvas canvas;

	private final Label status;

	/** The options of the project's properties pages. */
	private static final UserOption[] projectOptions = {
			new UserOption(ProjectProperties.ROOT_PACKAGE, "Root package", null, null),
			new UserOption(ProjectProperties.CONF_DIR, "Configuration folder", null, null),
			new BooleanUserOption(ProjectProperties.CREATE_HIBERNATE_PROPERTIES, "Create hibernate.properties", true),
			new BooleanUserOption(ProjectProperties.CREATE_LOG4J_CONFIG, "Create log4j.properties", true) };

	private static final UserOption[] codeGenerationOptions = {
			new ChoiceUserOption(CodeGenerationProperties.SOURCE_LEVEL_OPTION, "Source level",
					CodeGenerationProperties.SOURCE_LEVEL_VALUES, null),
			new BooleanUserOption(CodeGenerationProperties.GENERATE_EQUALS, "Generate equals and hashCode", true),
			new ChoiceUserOption(CodeGenerationProperties.GRAMMAR, "Grammar", CodeGenerationProperties.GRAMMAR_VALUES, null) };

	private static final UserOption[] diagramOptions = {
			new BooleanUserOption(ClassDiagram.LINK_JAVA_EDITOR_OPTION, "Link with Java editor", false) };

	/** Offered in the context menu besides the actions of the selection. */
	private final List<MyAction> fixedActions = new ArrayList<MyAction>();

	/** The method names of the entries in the context menu being built. */
	private final Set<String> offered = new HashSet<String>();

	public DiagramWindow(Display display, AbstractDiagramData inpDiagram) {
		diagram = inpDiagram;
		project = diagram.getProject();
		shell = new Shell(display);
		new DerivedValue(diagram, "windowTitle") {
			protected void evaluate() {
				// Reading the name with getName sets the title again after Rename Diagram.
				String name = (diagram.getPackage() != null ? diagram.getPackage().getDistinguishedName() + "/" : "")
						+ diagram.getName();
				if (shell.isDisposed())
					stop();
				else
					shell.setText(project.getNameStatic() + ": " + name);
			}
		}.start();
		shell.setLayout(new GridLayout());
		addTools();
		addCommonTools();
		tools.createControl(shell);
		canvas = SwtDiagramCanvas.getSwtView(diagram, shell);
		canvas.getParent().setLayoutData(new GridData(GridData.FILL_BOTH));
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		diagram.setShowStatus(this);
		addFixedActions();
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this);
		canvas.setMenu(menu.createContextMenu(canvas));
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				save();
			}
		});
		canvas.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				evaluateTools();
			}
		});
		// Wide enough for all the tools.
		shell.setSize(Math.max(900, tools.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 20), 650);
	}

	/** Opens the window; the canvas can measure text once it is shown. */
	public void open() {
		shell.open();
		canvas.initGraphics();
	}

	/** Opens the window and runs the display until the window is closed. */
	public void run() {
		open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/** Saves the project, with the text being typed in the diagram taken first. */
	private void save() {
		canvas.endTyping(false);
		try {
			project.save();
			log.info("Saved project " + project.getNameStatic());
		} catch (Exception e) {
			CorePlugin.error("Save", e);
			MyAction.errorHandler().showError("Save", "Could not save the project.", e);
		}
	}

	// ------------------------------------------------------------ Tools

	/** The drawing tools of the diagram kind shown. */
	private void addTools() {
		if (diagram instanceof ClassDiagram) {
			final ClassDiagram classDiagram = (ClassDiagram) diagram;
			tools.add(new MyAction("New Class") {
				public void doAction() {
					newClassifier(classDiagram, "Class", false);
				}
			});
			tools.add(new MyAction("New Interface") {
				public void doAction() {
					newClassifier(classDiagram, "Interface", true);
				}
			});
			tools.add(new MyAction("New Attribute") {
				public void doAction() {
					ClassSymbol symbol = selectedClass();
					ClassifierData cl = (ClassifierData) symbol.getClassifier();
					VariableData attribute = cl.createVariable("String", cl.newVariableName("attribute"));
					classDiagram.startTyping(symbol.typeAttribute(attribute));
				}
			});
			tools.add(new MyAction("New Operation") {
				public void doAction() {
					ClassSymbol symbol = selectedClass();
					ClassifierData cl = (ClassifierData) symbol.getClassifier();
					OperationData operation = cl.createOperation(Modifier.PUBLIC, cl.getProject().getVoidType(),
							cl.newOperationName());
					classDiagram.startTyping(symbol.typeOperation(operation));
				}
			});
			tools.add(new MyAction("Association") {
				public void doAction() {
					classDiagram.drawAssociation(Variable.RelationType.Association, false);
				}
			});
			tools.add(new MyAction("Extends") {
				public void doAction() {
					classDiagram.drawExtends();
				}
			});
			tools.add(new MyAction("Draw Class...") {
				public void doAction() {
					List<Classifier> classes = new ArrayList<Classifier>();
					for (DesignedPackage pack : project.getPackages()) {
						for (Classifier cl : pack.getClassifiers()) {
							if (classDiagram.findDataSymbols(cl).isEmpty())
								classes.add(cl);
						}
					}
					int i = selectClass("Draw Class", classes);
					if (i >= 0)
						classDiagram.drawObject(classes.get(i));
				}
			});
			tools.add(new MyAction("Design Objects") {
				public void doAction() {
					DesignedObjects objects = getSelectedData() instanceof OperationData
							? ((OperationData) getSelectedData()).designObjects()
							: ((ClassifierData) selectedClass().getClassifier()).designObjects().getObjects();
					new DiagramWindow(shell.getDisplay(), objects.getDiagram()).open();
				}
			});
			tools.add(new MyAction("Design Method") {
				public void doAction() {
					if (!(getSelectedData() instanceof OperationData))
						throw new IllegalStateException("Select an operation first.");
					DesignedMethod method = ((OperationData) getSelectedData()).designMethod();
					new DiagramWindow(shell.getDisplay(), new MethodDiagram(method)).open();
				}
			});
		} else if (diagram instanceof ObjectDiagram) {
			final ObjectDiagram objectDiagram = (ObjectDiagram) diagram;
			tools.add(new MyAction("New Object...") {
				public void doAction() {
					Classifier[] classes = project.getDesignedClasses();
					String[] names = new String[classes.length];
					for (int i = 0; i < classes.length; i++)
						names[i] = classes[i].getName();
					Classifier cl = (Classifier) canvas.showSelectDialog("New Object", "Select the class", classes, names);
					if (cl == null)
						return;
					// An object model's objects are variables of its class, named apart from them;
					// a statement diagram makes the name from the stem itself.
					String name = StringUtils.uncapitalize(cl.getName());
					if (objectDiagram.getModel() != null)
						name = objectDiagram.getModel().newObjectName(name);
					else if (!(objectDiagram instanceof StatementDiagram))
						name = objectDiagram.newName(name);
					objectDiagram.createObject(cl, null, name, null);
				}
			});
			tools.add(new MyAction("Link") {
				public void doAction() {
					objectDiagram.drawLinkSet();
				}
			});
			if (diagram instanceof StatementDiagram)
				addStatementTools((StatementDiagram) diagram);
		} else if (diagram instanceof SequenceDiagram) {
			final SequenceDiagram sequenceDiagram = (SequenceDiagram) diagram;
			tools.add(new MyAction("New Life Line...") {
				public void doAction() {
					List<Classifier> classes = new ArrayList<Classifier>();
					classes.add(null);
					classes.addAll(Arrays.asList(project.getDesignedClasses()));
					int i = selectClass("New Life Line", classes);
					if (i >= 0) {
						Classifier cl = classes.get(i);
						drawLifeLine(new LifeLineSymbol(cl, cl != null ? StringUtils.uncapitalize(cl.getName()) : ""));
					}
				}
			});
			tools.add(new MyAction("New Actor") {
				public void doAction() {
					drawLifeLine(new ActorLifeLineSymbol(""));
				}
			});
			for (final MessageType type : MessageType.values()) {
				// No life line takes a return message.
				if (type == MessageType.returns)
					continue;
				tools.add(new MyAction(StringUtils.capitalize(type.name())) {
					public void doAction() {
						sequenceDiagram.drawMessage(type);
					}
				});
			}
		}
	}

	/**
	 * Draws a box with a suggested name and types its name: the class or interface is created in
	 * the diagram's package when the name is typed.
	 */
	private static void newClassifier(ClassDiagram classDiagram, String baseName, boolean iface) {
		PackageData pack = classDiagram.getPackageData();
		String name = pack.newClassifierName(baseName);
		ClassSymbol symbol = new ClassSymbol(name);
		classDiagram.draw(symbol);
		classDiagram.startTyping(symbol.initName(pack, name, iface));
	}

	/**
	 * Undo, Redo and Options, for every kind of diagram.
	 */
	private void addCommonTools() {
		tools.add(new MyAction("Undo") {
			public void doAction() {
				UndoManager.getInstance().undo();
			}
		});
		tools.add(new MyAction("Redo") {
			public void doAction() {
				UndoManager.getInstance().redo();
			}
		});
		tools.add(new MyAction("Options...") {
			public void doAction() {
				setOption();
			}
		});
	}

	/**
	 * The tools of a statement diagram that step through its statements and into and out of
	 * blocks, each enabled while the diagram allows it.
	 */
	private void addStatementTools(final StatementDiagram statements) {
		tools.add(new MyAction("Previous Statement") {
			public void evaluate() {
				setEnabled(statements.canPrevStatement());
			}

			public void doAction() {
				statements.prevStatement();
			}
		});
		tools.add(new MyAction("Next Statement") {
			public void evaluate() {
				setEnabled(statements.canNextStatement());
			}

			public void doAction() {
				statements.nextStatement();
			}
		});
		tools.add(new MyAction("Open Block") {
			public void evaluate() {
				setEnabled(statements.canOpenBlock());
			}

			public void doAction() {
				statements.openBlock();
			}
		});
		tools.add(new MyAction("Close Block") {
			public void evaluate() {
				setEnabled(statements.canCloseBlock());
			}

			public void doAction() {
				statements.closeBlock();
			}
		});
	}

	/**
	 * Lets the user choose an option of the project or of a code factory and set it, as the
	 * project's properties pages would: an option with values is a choice among them, another is
	 * typed. A code factory's option is offered while the others enable it, and setting it
	 * updates the project.
	 */
	private void setOption() {
		InputText input = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
		List<Object> owners = new ArrayList<Object>();
		List<UserOption> options = new ArrayList<UserOption>();
		List<String> labels = new ArrayList<String>();
		addOptions(owners, options, labels, "Project", project.getProjectProperties(), projectOptions);
		addOptions(owners, options, labels, "Code generation", project.getCodeGenerationProperties(),
				codeGenerationOptions);
		addOptions(owners, options, labels, "Diagram", project.getDiagramProperties(), diagramOptions);
		for (ClassStereotype stereotype : ClassStereotype.getClassStereotypes()) {
			CodeFactory factory = project.getCodeFactory(stereotype);
			if (factory == null)
				continue;
			for (UserOption option : factory.getOptionTypes().getOptions()) {
				if (option.isEnabled(factory.getOptions()))
					addOptions(owners, options, labels, stereotype.getName(), stereotype, option);
			}
		}
		int index = input.select("Options", "Option:", labels.toArray(new String[labels.size()]));
		if (index < 0)
			return;
		Object owner = owners.get(index);
		UserOption option = options.get(index);
		String value;
		if (option.values != null) {
			int choice = input.select("Options", option.name + ":", option.values);
			value = choice < 0 ? null : option.values[choice];
		} else {
			value = input.input("Options", option.name + ":", optionValue(owner, option));
		}
		if (value == null)
			return;
		if (owner instanceof ClassStereotype)
			ProjectPropertiesUtil.setCodeGeneratorOption(project, (ClassStereotype) owner, option.key, value);
		else if (owner instanceof ProjectProperties)
			ProjectPropertiesUtil.setProjectProperty(project, option.key, value);
		else
			((AbstractConfigurableElement) owner).put(option.key, value);
		setStatus(option.name + " = " + value);
	}

	/** Adds the options that the owner keeps, each with a line that names it and its value. */
	private void addOptions(List<Object> owners, List<UserOption> options, List<String> labels, String ownerName,
			Object owner, UserOption... ownOptions) {
		for (UserOption option : ownOptions) {
			owners.add(owner);
			options.add(option);
			labels.add(ownerName + ": " + option.name + " = " + StringUtils.defaultString(optionValue(owner, option)));
		}
	}

	/** @return the option's value in a project properties set, or in the stereotype's code factory. */
	private String optionValue(Object owner, UserOption option) {
		if (owner instanceof ClassStereotype)
			return ProjectPropertiesUtil.getCodeGeneratorOption(project, (ClassStereotype) owner, option.key);
		return ((AbstractConfigurableElement) owner).get(option.key);
	}

	/** Enables the tools as the diagram now allows; the canvas calls it when it paints. */
	private void evaluateTools() {
		for (IContributionItem item : tools.getItems()) {
			if (item instanceof ActionContributionItem)
				((MyAction) ((ActionContributionItem) item).getAction()).evaluate();
		}
	}

	/** Draws a new life line on the sequence diagram and types its name. */
	private void drawLifeLine(AbstractLifeLineSymbol symbol) {
		diagram.draw(symbol);
		diagram.select(symbol);
		diagram.startTyping(symbol.typeName());
	}

	/**
	 * Asks for one of the classes, as a drop from the missing navigator would give it; null
	 * stands for no class.
	 * 
	 * @return the index of the chosen class, -1 when cancelled.
	 */
	private int selectClass(String title, List<Classifier> classes) {
		String[] names = new String[classes.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = classes.get(i) != null ? classes.get(i).getName() : "(no class)";
		return canvas.showSelectDialog(title, "Select the class", names);
	}

	/** @return the selected class box, to which a new member is added. */
	private ClassSymbol selectedClass() {
		if (!(getSelectedSymbol() instanceof ClassSymbol))
			throw new IllegalStateException("Select a class first.");
		return (ClassSymbol) getSelectedSymbol();
	}

	// ------------------------------------------------------------ Context menu

	/**
	 * The actions that every diagram offers besides those of the selection. Symbols can be
	 * removed from class and sequence diagrams; an object diagram shows what its statements draw.
	 */
	private void addFixedActions() {
		fixedActions.add(new SaveImageAsAction());
		fixedActions.add(new DeleteData("Delete", new GetProperty<Data>() {
			public Data get() {
				Object data = getSelectedData();
				return data instanceof Data ? (Data) data : null;
			}
		}));
		fixedActions.add(new SetLayoutAction("Arrange Symbols", new PlaceAgain()));
		if (!(diagram instanceof ObjectDiagram)) {
			fixedActions.add(new HideSymbolAction() {
				public boolean canHide(Symbol symbol) {
					return symbol != null;
				}
			});
		}
		if (diagram instanceof ClassDiagram) {
			fixedActions.add(new ShowHiddenSymbolsAction() {
				public String getSymbolName(Symbol symbol) {
					if (!(symbol instanceof AssocSymbol) || !((AssocSymbol) symbol).isHidden())
						return null;
					LineSymbol line = (LineSymbol) symbol;
					return ((ClassifierSymbol) line.getFrom()).getName() + " - " + ((ClassifierSymbol) line.getTo()).getName();
				}
			});
		}
		for (MyAction action : fixedActions)
			action.setContext(this);
	}

	/**
	 * Fills the context menu: the actions of the selected symbol (or of the diagram, its package
	 * and its project when nothing is selected), then those of its selected data, then the fixed
	 * actions.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		MenuBuilder builder = new MenuBuilder();
		offered.clear();
		Object symbol = getSelectedSymbol() != null ? getSelectedSymbol() : diagram;
		addActions(builder, symbol);
		if (symbol == diagram && diagram.getPackage() != null) {
			addActions(builder, diagram.getPackage());
			addActions(builder, project);
		}
		Object data = getSelectedData();
		if (data != null && data != symbol)
			addActions(builder, data);
		for (MyAction action : fixedActions) {
			action.evaluate();
			action.addToPopupMenu(builder);
		}
		builder.build(manager, false);
	}

	private void addActions(MenuBuilder builder, Object target) {
		List<String> names = new ArrayList<String>();
		for (ObjectAction action : ActionMethodUtils.getInstance().getActions(target)) {
			// The symbol's entry of a method is kept, its data's entry of the same method left out.
			if (offered.contains(action.getName()))
				continue;
			names.add(action.getName());
			action.setTarget(target);
			action.setContext(this);
			action.evaluate();
			action.addToPopupMenu(builder);
		}
		offered.addAll(names);
	}

	// ------------------------------------------------------------ DiagramContext

	public AbstractDiagramData getDiagram() {
		return diagram;
	}

	public Symbol getSelectedSymbol() {
		return diagram.getSelection();
	}

	public Object getSelectedData() {
		Symbol symbol = getSelectedSymbol();
		return symbol instanceof DataView ? ((DataView) symbol).getSelectedData() : null;
	}

	public boolean isReady() {
		return !shell.isDisposed();
	}

	// ------------------------------------------------------------ ShowStatus

	public void setStatus(String msg) {
		showStatus(msg, SWT.COLOR_WIDGET_FOREGROUND);
	}

	public void setErrorStatus(String msg) {
		showStatus(msg, SWT.COLOR_RED);
	}

	/** Shows the message on the display thread, for any thread, while the window is open. */
	private void showStatus(final String msg, final int color) {
		if (shell.isDisposed())
			return;
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (status.isDisposed())
					return;
				status.setForeground(status.getDisplay().getSystemColor(color));
				status.setText(msg != null ? msg : "");
			}
		});
	}

	/**
	 * The statement diagram of a designed method, drawn with DesignedMethod.drawIn. Its package
	 * and project are those of the method's class, as an object model's diagram has them.
	 */
	private static class MethodDiagram extends StatementDiagram {
		private final DesignedMethod method;

		MethodDiagram(DesignedMethod inpMethod) {
			super(inpMethod.getNameStatic(), inpMethod.getStatements(), false);
			method = inpMethod;
			method.drawIn(this);
		}

		@Override
		public DesignedPackage getPackage() {
			return method.getClassifierData().getPackage();
		}

		@Override
		public Project getProject() {
			return method.getOperation().getProject();
		}
	}

	/** Places the boxes of the diagram again, one after the other from the top left. */
	private static class PlaceAgain implements DiagramLayout {
		public void apply(Diagram diagram) {
			List<Symbol> boxes = new ArrayList<Symbol>();
			for (Symbol symbol : diagram.getSymbols()) {
				if (!(symbol instanceof LineSymbol)) {
					boxes.add(symbol);
					symbol.setLocation(-10000, -10000);
				}
			}
			for (Symbol symbol : boxes)
				diagram.place(symbol);
		}
	}
}
