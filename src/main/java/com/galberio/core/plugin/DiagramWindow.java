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
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.classes.ClassifierSymbol;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObjects;
import com.galberio.core.DesignedPackage;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.data.Data;
import com.galberio.data.DataView;
import com.galberio.dynamic.GetProperty;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramLayout;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.ShowStatus;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.swt.SwtDiagramCanvas;
import com.galberio.objects.ObjectDiagram;
import com.galberio.sequence.ActorLifeLineSymbol;
import com.galberio.sequence.AbstractLifeLineSymbol;
import com.galberio.sequence.LifeLineSymbol;
import com.galberio.sequence.MessageType;
import com.galberio.sequence.SequenceDiagram;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	final Shell shell;

	final ToolBarManager tools = new ToolBarManager(SWT.FLAT);

	final SwtDiagramCanvas canvas;

	private final Label status;

	/** Offered in the context menu besides the actions of the selection. */
	private final List<MyAction> fixedActions = new ArrayList<MyAction>();

	public DiagramWindow(Display display, AbstractDiagramData inpDiagram) {
		diagram = inpDiagram;
		shell = new Shell(display);
		shell.setText(diagram.getProject().getNameStatic() + ": " + diagram.getDistinguishedName());
		shell.setLayout(new GridLayout());
		addTools();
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
		shell.setSize(900, 650);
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
			diagram.save();
			log.info("Saved project " + diagram.getProject().getNameStatic());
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
				public void doAction() throws Exception {
					PackageData pack = classDiagram.getPackageData();
					ClassifierData cl = pack.createClass(pack.newClassifierName("Class"));
					ClassSymbol symbol = classDiagram.drawClass(cl);
					classDiagram.select(symbol);
					classDiagram.startTyping(symbol.typeName());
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
					for (DesignedPackage pack : classDiagram.getProject().getPackages()) {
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
					Classifier[] classes = objectDiagram.getProject().getDesignedClasses();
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
					classes.addAll(Arrays.asList(sequenceDiagram.getProject().getDesignedClasses()));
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
				tools.add(new MyAction(StringUtils.capitalize(type.name())) {
					public void doAction() {
						sequenceDiagram.drawMessage(type);
					}
				});
			}
		}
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
					return symbol instanceof ClassifierSymbol ? ((ClassifierSymbol) symbol).getName() : null;
				}
			});
		}
		for (MyAction action : fixedActions)
			action.setContext(this);
	}

	/**
	 * Fills the context menu: the actions of the selected symbol (or of the diagram when nothing
	 * is selected), then those of its selected data, then the fixed actions.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		MenuBuilder builder = new MenuBuilder();
		Object symbol = getSelectedSymbol() != null ? getSelectedSymbol() : diagram;
		addActions(builder, symbol);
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
		for (ObjectAction action : ActionMethodUtils.getInstance().getActions(target)) {
			action.setTarget(target);
			action.setContext(this);
			action.evaluate();
			action.addToPopupMenu(builder);
		}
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
