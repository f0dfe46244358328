package com.caltavel.vapp;

import com.caltavel.Application;
import com.caltavel.Confirmation;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends "vapp" view requests on the CALLBACK channel and also answers them. One listener handles
 * both sides and tells them apart by the "query" flag: true for a request, false for results.
 */
public class VappController
{
   private static transient Logger LOG = Logger.getLogger( VappController.class );

   protected Application application;
   protected VappControllerMessageController vappControllerMessageController;
   protected List sendMsgIds; // A list of the message ids that have been sent but not acted upon.
   protected List listeners;

   public VappController()
   {
   }

   public VappController( Application application )
   {
      setApplication( application );
   }

   /**
    * Moves the one CALLBACK listener from the old application to the new one, so it is never
    * registered twice. Passing null only unregisters it.
    */
   public void setApplication( Application app )
   {
      if ( vappControllerMessageController == null )
      {
         vappControllerMessageController = new VappControllerMessageController();
      }

      if ( application != null )
      {
         application.getMessaging().removeMessageListener( "CALLBACK", vappControllerMessageController );
      }

      application = app;
      if ( application != null )
      {
         application.getMessaging().addMessageListener( "CALLBACK", vappControllerMessageController );
      }
   }

   public Application getApplication()
   {
      return application;
   }

   public void addVappEventListener( VappEventListener listener )
   {
      if ( listeners == null )
      {
         listeners = new ArrayList();
      }
      listeners.add( listener );
   }

   public void removeVappEventListener( VappEventListener listener )
   {
      if ( listeners != null )
      {
         listeners.remove( listener );
      }
   }

   /**
    * @param projectid - The id of the project for which a view is wanted.
    * @param recipient - This is the public id of the recipient. There can only be one recipient per request because the
    *           listener only checks against one id. (Also the user may want certain properties depending on who sent the
    *           request.)
    */
   public String requestView( String projectid, List subProjects, String recipient )
   {
      if ( projectid == null )
      {
         LOG.warn( "The project id is null." );
         return null;
      }

      if ( recipient == null )
      {
         LOG.warn( "The recipient id is null." );
         return null;
      }

      // Each check returns null and sends nothing, so callers must treat null as "no request is
      // pending".
      if ( !isRecipientOnline( recipient ) )
      {
         LOG.warn( "The recipient is not online." );
         return null;
      }

      // A stopped network is caught here, so the later check in sendRequest does not run in this
      // case.
      if ( !isNetworkRunning() )
      {
         LOG.warn( "The network is not running." );
         return null;
      }

      // Store all of the data into a properties object.
      PropertyList msgProps = new PropertyList( false );
      msgProps.put( "callback-type", "vapp" );
      msgProps.put( "query", true );
      msgProps.put( "projectid", projectid );
      // An empty list asks the responder for every child of the project the sender may see. A
      // non-empty list limits the reply to those child ids.
      msgProps.put( "subprojectids", subProjects != null ? subProjects : new ArrayList() );

      return sendRequest( recipient, msgProps );
   }

   /**
    * Returns the id to match the reply against, or null when nothing was sent.
    */
   protected String sendRequest( String recipient, PropertyList msgProps )
   {
      if ( recipient == null )
      {
         LOG.warn( "The recipient id is null." );
         return null;
      }

      // Build and send message.
      Message msg = MessageFactory.createMsg( "CALLBACK",
         application.getUserServices().getLocalUser().getPublicID(), new String[]
         { recipient }, "", msgProps.toString(), "" );

      // If we will not be sending a successful msg because the network is not running,
      // then let's not record the message since we will not be expecting a message
      // back and more importantly we will not be able to clear the orphaned message id.
      if ( isNetworkRunning() )
      {
         if ( sendMsgIds == null )
         {
            sendMsgIds = new ArrayList();
         }

         // The id is recorded before the message goes out, so a fast reply can already be matched
         // in applySecurity.
         String msgid = msg.getHeader().getMessageID();
         synchronized ( sendMsgIds )
         {
            sendMsgIds.add( msgid );
         }

         msg = SecurityFactory.applyBasicSecurity( msg );
         application.getNetwork().getComm().sendMsg( msg );

         return msgid;
      }
      else
      {
         return null;
      }
   }

   /**
    * Besides answering, this asks the user to confirm that the network is down whenever it is not
    * running.
    */
   protected boolean isNetworkRunning()
   {
      if ( application.getNetwork().isRunning() )
      {
         return true;
      }
      else
      {
         Confirmation.confirmNetworkIsNotRunning();
         return false;
      }
   }

   public boolean isRecipientOnline( String recipient )
   {
      return application.getMessaging().getPresenceManager().isOnline( recipient );
   }

   /**
    * Listeners are notified only if one was ever added, because fireVappEvent assumes the list
    * exists.
    */
   protected void fireReceivedQueryResultsEvent( PropertyList props )
   {
      if ( listeners == null )
      {
         return;
      }

      fireVappEvent( new VappEvent( this, props ) );
   }

   protected void fireVappEvent( VappEvent event )
   {
      // Listeners are called one by one on the calling thread, and null entries are skipped.
      for ( int i = 0; i < listeners.size(); i++ )
      {
         VappEventListener listener = (VappEventListener) listeners.get( i );
         if ( listener != null )
         {
            listener.receivedQueryResults( event );
         }
      }
   }

   /**
    * Handles every CALLBACK message. Anything whose callback-type is not "vapp" is ignored.
    */
   protected class VappControllerMessageController extends MessageAdapter
   {
      public void messageReceived( MessageEvent e )
      {
         // Load the content into a properties object for easy use.
         PropertyList msgProps = new PropertyList( false );
         msgProps.loadPropertyList( new ByteArrayInputStream( e.getMessage().getBody().getContent().getBytes() ) );

         if ( msgProps.get( "callback-type", "" ).equals( "vapp" ) )
         {
            if ( msgProps.get( "query", false ) )
            {
               // This is a request for a view. Retrieve the requested object, load it into
               // the format specified and send it back to the the requester.
               DataAccess da = application.getDataServices().getDataAccess();

               // Look up the requesting user. If we don't know who he is don't return any data.
               String senderid = e.getSender();
               User sender = da.select().user( senderid );
               // Rejected queries still get a reply with the msgid and no "results". The requester
               // can then clear its pending id and stop waiting.
               if ( sender == null )
               {
                  LOG.warn( "Sender was not in db [id=" + senderid + "]" );
                  sendQueryResults( msgProps, e.getMsgId(), senderid );
                  return;
               }

               // Grab the ID of requested project. If it is malformed, do no continue.
               String projectid = msgProps.get( "projectid", "" );
               if ( !Utilities.isCaltavelID( projectid ) )
               {
                  LOG.warn( "Project id is malformed. [id=" + projectid + "]" );
                  sendQueryResults( msgProps, e.getMsgId(), senderid );
                  return;
               }

               // Grab the requested project.
               Project project = (Project) da.select().concept( projectid );
               if ( project == null )
               {
                  LOG.warn( "Project was not found in db. [id=" + projectid + "]" );
                  sendQueryResults( msgProps, e.getMsgId(), senderid );
                  return;
               }

               // Save the title of the project that may be useful for the receiver so send it too.
               msgProps.put( "title", project.getTitle() );

               // Create what will most probably be the only needed structure for communicating enough
               // information to the sender to display the project views requested. It stores
               // layout information as well as the visual properties of the concept.
               Map projects = new HashMap();

               // Get the list of project ids that we should return layout data for.
               List childrenids = msgProps.get( "subprojectids", new ArrayList() );
               // Each requested id must be a direct child of the requested project. Other ids are
               // logged and left out.
               if ( !childrenids.isEmpty() )
               {
                  // A list of subprojects were set, so retrieve the children of the project that we
                  // requested and go through and return the layout if the requester has permission to
                  // view the subprojects.
                  LOG.info( "Retrieving layout information for a list of projects located within another project." );

                  for ( int i = 0; i < childrenids.size(); i++ )
                  {
                     String childProjectId = (String) childrenids.get( i );
                     Child child = (Child) ( project.getChildren().get( childProjectId ) );
                     // Each child needs its own ACL entry for the sender. Children without one are
                     // left out of the results, and the denial is only logged.
                     if ( child != null && child.getAcl().hasEntry( sender.getID() ) )
                     {
                        projects.put( childProjectId, buildShallowXmlRepresentationOf( child ) );
                        LOG.debug( "Put [id=" + child.getID() + ", title=" + child.getTitle() + "]" );
                     }
                     else if ( child != null )
                     {
                        LOG.warn( "Sender is not authorized to view the sub-project. [id=" + child.getID() + "]" );
                     }
                     else
                     {
                        LOG.warn( "Sub-Project was not found in the parent. [id=" + childProjectId + "]" );
                     }
                  }
               }
               else
               {
                  // No list of subprojects were set, so retrieve the children of the project we requested
                  // and return the complete layout that could be constructed from each subproject if the
                  // requester has permission to view each of the subprojects.
                  LOG
                     .info( "Retrieving layout information for a project." );

                  for ( int i = 0, size = project.getChildren().size(); i < size; i++ )
                  {
                     Child child = (Child) project.getChildren().get( i );
                     if ( !child.getAcl().hasEntry( sender.getID() ) )
                     {
                        LOG.warn( "Sender is not authorized to view the sub-project. [id=" + child.getID() + "]" );
                        continue;
                     }

                     projects.put( child.getID(), buildShallowXmlRepresentationOf( child ) );
                     LOG.debug( "Put [id=" + child.getID() + ", title=" + child.getTitle() + "]" );
                  }
               }

               // The results are keyed by child id, and each value is a map from
               // buildShallowXmlRepresentationOf.
               msgProps.put( "results", projects );
               sendQueryResults( msgProps, e.getMsgId(), senderid );
            }
            else
            {
               // The data was successfully requested, but only continue if it originated here.
               // If not, let's get away because we don't know what we are doing.
               msgProps = applySecurity( msgProps );
               if ( msgProps == null )
               {
                  LOG.warn( "The vapp message was not confirmed as being send from this user." );
                  return;
               }

               // We know the content is intended for us. Let's notify all those who are
               // definitely interested.
               msgProps.put( "sender", e.getSender() );
               fireReceivedQueryResultsEvent( msgProps );
            }
         }

      }

      /**
       * The request's own properties are reused, so the reply echoes projectid and subprojectids,
       * plus the title when the project was found.
       */
      protected void sendQueryResults( PropertyList msgProps, String msgid, String recipient )
      {
         // Attach the msgid of the request so the requester can match the reply to its
         // request, and flag the message as results rather than a query.
         msgProps.put( "msgid", msgid );
         msgProps.put( "query", false );
         sendRequest( recipient, msgProps );
      }

      /**
       * Returns only the information pertinent for emulating a view of another concept (i.e. layout and
       * visual-properties). It includes the relationships if it is a project in order to show edges between nodes.
       * 
       * @param child
       * @return
       */
      public Map buildShallowXmlRepresentationOf( Child child )
      {
         HashMap projectsProps = new HashMap();
         Layout layout = child.getLayout();

         projectsProps.put( "title", child.getTitle() );
         projectsProps.put( "layout", layout.toString() );
         projectsProps.put( "visual-properties", child.getConcept().getVisualProperties() );

         // If the child is a project, include all relationships in the project if any.
         Concept concept = child.getConcept();
         // Only these three type codes are cast to Project. Relationships are sent as id pairs
         // with an Integer type, so the receiver needs no concept objects.
         if ( concept.getType() == 1001 || concept.getType() == 1008 || concept.getType() == 1007 )
         {
            List relationships = new ArrayList();

            Project project = (Project) concept;
            for ( int i = 0, relSize = project.getRelationships().size(); i < relSize; i++ )
            {
               Relationship r = (Relationship) project.getRelationships().get( i );
               HashMap map = new HashMap();
               map.put( "primary", r.getPrimary().getID() );
               map.put( "secondary", r.getSecondary().getID() );
               map.put( "type", new Integer( r.getRelType() ) );

               relationships.add( map );
            }

            // Put the relationships into the projects map.
            projectsProps.put( "relationships", relationships );
         }

         return projectsProps;
      }

      /**
       * Returns null to reject, which also happens when nothing was ever sent. Removing the id
       * makes each id usable once.
       */
      public PropertyList applySecurity( PropertyList msgProps )
      {
         // Only accept the message if the msgid in its body matches one we sent; the id is
         // removed once it has been matched.
         String msgid = msgProps.get( "msgid", "" );

         if ( sendMsgIds == null )
         {
            return null;
         }

         synchronized ( sendMsgIds )
         {
            if ( !sendMsgIds.remove( msgid ) )
            {
               return null;
            }
            else
            {
               return msgProps;
            }
         }
      }
   }

}
